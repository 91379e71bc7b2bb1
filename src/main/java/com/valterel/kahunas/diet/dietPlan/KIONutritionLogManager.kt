package com.valterel.kahunas.diet.dietPlan

import com.valterel.kahunas.supportingFiles.model.KIODietPlan

/**
 * Holds the diet plan the nutrition logger works on. It is set before the diet plan screen opens,
 * so the screen (and the plan viewer, which reuses a loaded plan with its days) finds it ready.
 */
class KIONutritionLogManager {
    /**
     * Only initialize sets it, so readers never replace the plan.
     */
    var currentDietPlan: KIODietPlan? = null
        private set

    /**
     * Replaces any plan set before.
     */
    fun initialize(plan: KIODietPlan) {
        currentDietPlan = plan
    }

    companion object {
        /**
         * One instance for the whole process.
         */
        val shared = KIONutritionLogManager()
    }
}

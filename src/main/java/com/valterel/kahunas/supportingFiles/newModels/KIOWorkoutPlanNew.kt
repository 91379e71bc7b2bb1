package com.valterel.kahunas.supportingFiles.newModels

/** The "data" of a workout plan answer: the plan and the weight unit its exercises default to. */
data class KIOWorkoutPlanNew(
    var workout_plan: WorkoutPlan? = null,
    var default_weight_unit: Int? = null,
) {
    /**
     * Gives every exercise of the plan's days that has no weight unit of its own the default one
     * (this answer's, else the plan's). With no default nothing changes.
     */
    fun setDefaultWeightUnit() {
        val unit = default_weight_unit ?: workout_plan?.default_weight_unit ?: return
        workout_plan?.workout_days?.forEach { day ->
            day?.exercise_list?.allExercises()?.forEach { if (it.weight_unit == null) it.weight_unit = unit }
        }
    }
}

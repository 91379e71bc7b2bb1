package com.valterel.kahunas.supportingFiles.model

/** A workout plan of the old API: simple plans hold their text, detailed ones their workouts. */
class KIOWorkoutPlan : KIOPlan() {
    var introduction_video: String? = null
    var introduction_text: String? = null
    var workout_plans_simple: String? = null
    /**
     * Key/value rows, so a saved workout keeps every key it came with.
     */
    var workout_plans: ArrayList<KIOPlanDetail>? = null
}

package com.valterel.kahunas.supportingFiles.newModels

/**
 * A workout plan without its days' exercises (see [WorkoutPlan.noDaysPlan]); the days are kept
 * for their titles, which pick the next day after a log. Its JSON reads back as a [WorkoutPlan].
 */
data class WorkoutPlanNoDays(
    var uuid: String? = null,
    var title: String? = null,
    var type: WorkoutPlanType? = null,
    var default_weight_unit: Int? = null,
    var workout_days: ArrayList<WorkoutDay>? = null,
)

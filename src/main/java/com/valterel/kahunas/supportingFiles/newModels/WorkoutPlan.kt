package com.valterel.kahunas.supportingFiles.newModels

/** A workout plan (program) with its days. */
data class WorkoutPlan(
    var uuid: String? = null,
    var title: String? = null,
    var type: WorkoutPlanType? = null,
    var default_weight_unit: Int? = null,
    var workout_days: ArrayList<WorkoutDay>? = null,
) {
    /** The plan as handed to the log screens: the days keep only their uuid and title. */
    val noDaysPlan: WorkoutPlanNoDays
        get() = WorkoutPlanNoDays(uuid, title, type, default_weight_unit,
            workout_days?.mapTo(ArrayList()) { WorkoutDay(uuid = it.uuid, title = it.title) })

    fun getWorkoutDayTitle(position: Int): String? = workout_days?.getOrNull(position)?.title
}

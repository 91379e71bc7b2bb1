package com.valterel.kahunas.supportingFiles.newModels

/** The "data" of the saved-workouts answer: one page of workouts saved as templates of a plan. */
data class KIOSavedWorkoutPlans(
    var pagination: KIOPaginationNew? = null,
    var workouts: ArrayList<WorkoutDay>? = null,
) {
    /** The titles shown in the picker, one per workout in the same order ("" for a workout without one). */
    fun gettingTitlesList(): ArrayList<String>? = workouts?.mapTo(ArrayList()) { it.title ?: "" }
}

package com.valterel.kahunas.supportingFiles.newModels

import com.valterel.kahunas.workout.newFrags.achievements.AchievementInfo

/**
 * An exercise of a workout day. In the main workout it is logged set by set; a warm-up or
 * cool-down exercise is logged as a whole (is_logged). new_achievements_list holds the records a
 * log of it set.
 */
data class WorkoutExercise(
    var uuid: String? = null,
    var title: String? = null,
    var sets: ArrayList<WorkoutSet>? = null,
    var weight_unit: Int? = null,
    var is_logged: Boolean? = null,
    var circuit_detail: CircuitDetail? = null,
    var new_achievements_list: ArrayList<AchievementInfo>? = null,
) {
    /** A logged workout holds only the sets that were done: opened for editing, they count as logged. */
    fun convertFromEditToLogWorkout() {
        sets?.forEach { it.is_logged = true }
    }
}

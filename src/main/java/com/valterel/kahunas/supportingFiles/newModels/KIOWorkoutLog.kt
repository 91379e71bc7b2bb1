package com.valterel.kahunas.supportingFiles.newModels

/**
 * The "data" of a logged-workout answer. Its JSON is handed to the log screen to edit the log and
 * read there as a [WorkoutDay], so the ids and log fields keep the day's names.
 */
data class KIOWorkoutLog(
    var logid: String? = null,
    var user_uuid: String? = null,
    var workout_uuid: String? = null,
    var workout_name: String? = null,
    var log_date_utc: Long? = null,
    var total_time: Int? = null,
    var difficulty_level: Int? = null,
    var notes: String? = null,
    var exercise_list: ExerciseList? = null,
)

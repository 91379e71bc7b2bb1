package com.valterel.kahunas.supportingFiles.newModels

import com.google.gson.annotations.SerializedName

/**
 * A workout day of a plan, a saved workout, or a logged workout (logid, user_uuid and the log
 * fields set). A log's JSON, whose name is "workout_name", reads back as a day.
 */
data class WorkoutDay(
    var uuid: String? = null,
    @SerializedName("title", alternate = ["workout_name"])
    var title: String? = null,
    var workout_uuid: String? = null,
    var user_uuid: String? = null,
    var logid: String? = null,
    var log_date_utc: Long? = null,
    var total_time: Int? = null,
    var difficulty_level: Int? = null,
    var notes: String? = null,
    var exercise_list: ExerciseList? = null,
)

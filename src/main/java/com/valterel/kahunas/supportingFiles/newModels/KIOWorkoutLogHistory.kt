package com.valterel.kahunas.supportingFiles.newModels

/** One entry of a client's workout log book: which log, whose, and its name. */
data class KIOWorkoutLogHistory(
    var logid: String? = null,
    var user_uuid: String? = null,
    var workout_name: String? = null,
)

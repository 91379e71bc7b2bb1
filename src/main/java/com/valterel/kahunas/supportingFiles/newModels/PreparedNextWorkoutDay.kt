package com.valterel.kahunas.supportingFiles.newModels

/** The day a plan's next workout starts with, saved under "preparedDay" + plan_uuid. */
data class PreparedNextWorkoutDay(
    var plan_uuid: String? = null,
    var day_title: String? = null,
    var day_position: Int? = null,
    var plan_title: String? = null,
)

package com.valterel.kahunas.supportingFiles.newModels

/** Kinds of personal record; value is an achievement's `achievementType`. */
enum class KIOAchievementTypes(val value: String) {
    MAX_SET_VOLUME("max_set_volume"),
}

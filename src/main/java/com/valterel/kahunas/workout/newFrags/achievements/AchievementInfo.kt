package com.valterel.kahunas.workout.newFrags.achievements

/**
 * A personal record an exercise log set: the old and the new value, in weightUnit unless
 * achievementType is [com.valterel.kahunas.supportingFiles.newModels.KIOAchievementTypes.MAX_SET_VOLUME] (reps).
 */
data class AchievementInfo(
    var title: String? = null,
    var achievementType: String? = null,
    var oldData: String? = null,
    var newData: String? = null,
    var weightUnit: String? = null,
)

package com.valterel.kahunas.supportingFiles.newModels

/** The section of a workout day an exercise belongs to. */
enum class KIOExerciseType(val value: Int) {
    WARMUP(0),
    WORKOUT(1),
    COOLDOWN(2),
}

package com.valterel.kahunas.supportingFiles.newModels

/** One set of an exercise: planned values, then what was done; is_logged marks a set as done. */
data class WorkoutSet(
    var reps: String? = null,
    var weight: String? = null,
    var is_logged: Boolean? = null,
)

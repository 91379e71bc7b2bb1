package com.valterel.kahunas.supportingFiles.newModels

/** The "data" of the replicate answer: the uuid of the new copy. */
data class ReplicateWorkoutProgram(
    var plan_uuid: String? = null,
)

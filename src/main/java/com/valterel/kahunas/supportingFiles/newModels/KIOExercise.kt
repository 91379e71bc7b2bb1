package com.valterel.kahunas.supportingFiles.newModels

/** One exercise of the exercise library; is_alternative is 1 for an exercise recommended as a swap. */
data class KIOExercise(
    var uuid: String? = null,
    var title: String? = null,
    var is_alternative: Int? = null,
)

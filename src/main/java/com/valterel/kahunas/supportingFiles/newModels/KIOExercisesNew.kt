package com.valterel.kahunas.supportingFiles.newModels

/** The "data" of an exercise search: one page of exercises. */
data class KIOExercisesNew(
    var pagination: KIOPaginationNew? = null,
    var exercises: ArrayList<KIOExercise>? = null,
)

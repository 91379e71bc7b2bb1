package com.valterel.kahunas.supportingFiles.newModels

/** The "type" object of a workout plan; id is a [KIOPlanType] value. */
data class WorkoutPlanType(
    var id: Int? = null,
)

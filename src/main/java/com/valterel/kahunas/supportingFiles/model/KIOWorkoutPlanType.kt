package com.valterel.kahunas.supportingFiles.model

/** Workout (and supplement) plan types, the same ids as the new plans' type id. */
enum class KIOWorkoutPlanType(val value: String) {
    Detailed("1"),
    Simple("2"),
    /**
     * Must stay equal to KIODietPlanType.Documents, because document plans of every kind are sent
     * with that value.
     */
    Documents("3")
}

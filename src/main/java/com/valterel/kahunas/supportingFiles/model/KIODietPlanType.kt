package com.valterel.kahunas.supportingFiles.model

/**
 * Diet plan types. Documents is "3" as KIOWorkoutPlanType.Documents is, because EditPlanViewModel
 * sends every document plan, diet, workout or supplement, through this value.
 */
enum class KIODietPlanType(val value: String) {
    /**
     * value is the text the server sends and takes for the type.
     */
    Full("1"),
    TotalForDay("2"),
    Documents("3"),
    MacrosOnly("4")
}

package com.valterel.kahunas.supportingFiles.newModels

/** A workout plan's kind; value is the plan's type id (`workout_plan.type.id`) on the server. */
enum class KIOPlanType(val value: Int) {
    Detailed(1),
    Simple(2),
    PDF(3),
}

package com.valterel.kahunas.supportingFiles.model

/** One day of a client's nutrition log, with the day's targets and what was eaten. */
class KIONutritionLogDay {
    /** yyyy-MM-dd */
    var date: String? = null
    var dietPlanDay: String? = null
    /** "1" once the client marked the day completed. */
    var completed: String? = null
    var meals: ArrayList<Nutrients>? = null
    var consumed: Nutrients? = null
    var totals: Nutrients? = null

    /**
     * Sums the logged meals into consumed; a micronutrient none of the meals gives stays null. A
     * day sent without meals keeps the consumed values it came with.
     */
    fun calculateConsumed() {
        // Null meals leave consumed as it was. An empty list gives zero macros and null
        // micronutrients.
        val logged = meals ?: return
        // Values that aren't numbers are skipped. E.g. "1.5" and "2" give "3.5".
        fun sum(value: (Micronutrients) -> String?) =
            logged.mapNotNull { meal -> meal.micronutrients?.let(value)?.toFloatOrNull() }.takeIf { it.isNotEmpty() }?.sum()?.toString()
        // A null macro counts as 0. E.g. meals with 100 and null calories give 100.0.
        consumed = Nutrients(
            logged.sumOf { it.calories?.toDouble() ?: 0.0 }.toFloat(),
            logged.sumOf { it.protein?.toDouble() ?: 0.0 }.toFloat(),
            logged.sumOf { it.carbs?.toDouble() ?: 0.0 }.toFloat(),
            logged.sumOf { it.fat?.toDouble() ?: 0.0 }.toFloat(),
            Micronutrients(sum { it.fiber }, sum { it.salt }, sum { it.sugar }, sum { it.polyols },
                sum { it.polyunsaturated }, sum { it.monounsaturated }, sum { it.saturated_fat })
        )
    }

    data class Nutrients(
        var calories: Float? = null,
        var protein: Float? = null,
        var carbs: Float? = null,
        var fat: Float? = null,
        var micronutrients: Micronutrients? = null
    )
}

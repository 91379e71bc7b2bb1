package com.valterel.kahunas.diet.shoppingList

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.Extensions.toShortStringTwoPlaces
import com.valterel.kahunas.supportingFiles.model.KIODietPlan

/**
 * The diet plan, the days picked and the list they make. A day is the server's object: its
 * "title" and its "meals", each with "foods" of {"name", "quantity", "unit"}.
 */
class ShoppingListViewModel : ViewModel() {
    var currentDietPlan: KIODietPlan? = null
        private set

    /** Positions of the picked days in the plan. */
    val selectedDays = LinkedHashSet<Int>()

    fun setCurrentDietPlan(plan: KIODietPlan?) {
        currentDietPlan = plan
    }

    /** A day without a title is named by its place, e.g. "Day 2". */
    fun dayTitles(): List<String> =
        currentDietPlan?.diet_days.orEmpty().mapIndexed { index, day -> day["title"] as? String ?: "Day ${index + 1}" }

    /** Every food of the picked days, name to amount; the same food in the same unit is added up. */
    fun shoppingList(): List<Pair<String, String>> {
        // Name and unit form the key, so "100 g" and "2 cups" of rice stay separate rows.
        val totals = LinkedHashMap<Pair<String, String>, Double>()
        // Sorted, so days follow the plan's order, not the order tapped; positions outside the
        // plan are dropped.
        selectedDays.sorted().mapNotNull { currentDietPlan?.diet_days?.getOrNull(it) }.forEach { day ->
            (day["meals"] as? List<*>).orEmpty().forEach { meal ->
                ((meal as? Map<*, *>)?.get("foods") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach { food ->
                    val key = (food["name"] as? String ?: return@forEach) to (food["unit"] as? String ?: "")
                    // A quantity that is a number or a numeric string counts; anything else counts
                    // 0, e.g. "100" + 50 gives 150.
                    totals[key] = (totals[key] ?: 0.0) + (food["quantity"]?.toString()?.toDoubleOrNull() ?: 0.0)
                }
            }
        }
        // trim drops the trailing space when the unit is empty.
        return totals.map { (food, amount) -> food.first to "${amount.toFloat().toShortStringTwoPlaces()} ${food.second}".trim() }
    }
}

/*
 * Opens the shopping list inside MenuActivity's navigation with a two-day diet plan passed as
 * JSON, then checks the day list and the merged food list. The next button stays hidden until a
 * day is picked. Picking days and pressing next lists each food once, with its quantities added
 * across every meal of the picked days, in first-seen order. Back returns to the day list with the
 * earlier pick kept, and two more backs leave for the menu screen.
 */
package com.valterel.kahunas.diet.shoppingList

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.menu.ui.MenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShoppingListFragmentTest {

    /**
     * Monday's two meals give Oats 80 g plus 40.5 g, which is 120.5 g. The second day has no title
     * and is listed as "Day 2". Eggs have no unit and show as a bare count.
     */
    private val plan = """{"uuid": "plan-1", "title": "Lean week", "diet_days": [
        {"title": "Monday", "meals": [
            {"foods": [{"name": "Oats", "quantity": 80, "unit": "g"}, {"name": "Milk", "quantity": 250, "unit": "ml"}]},
            {"foods": [{"name": "Oats", "quantity": 40.5, "unit": "g"}, {"name": "Eggs", "quantity": 2}]}]},
        {"meals": [{"foods": [{"name": "Rice", "quantity": 100, "unit": "g"}, {"name": "Milk", "quantity": 200, "unit": "ml"}]}]}]}"""

    /**
     * Runs the work posted to the main looper, so navigation and list layout finish before any
     * view is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each row reads as its text1 and text2 joined by a space. A row without text2 gives only
     * text1.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { i ->
        val row = getChildAt(i)
        listOfNotNull(row.findViewById<TextView>(android.R.id.text1), row.findViewById<TextView>(android.R.id.text2))
            .joinToString(" ") { it.text.toString() }
    }

    @Test
    fun thePickedDaysFoodsShowWithTheirAmountsAddedUp() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        nav.navigate(R.id.shoppingListFragment, bundleOf("dietplan" to plan))
        idle()
        val days = activity.findViewById<RecyclerView>(R.id.days_recycler_view)
        val foods = activity.findViewById<RecyclerView>(R.id.food_data_recycler_view)
        val next = activity.findViewById<View>(R.id.header_next_btn)
        assertEquals("Shopping list", activity.findViewById<TextView>(R.id.header_main_title).text.toString())
        assertEquals(listOf("Monday", "Day 2"), days.rows())
        assertFalse(next.isShown)

        days.getChildAt(0).performClick()
        idle()
        next.performClick()
        idle()
        assertFalse(days.isShown)
        assertEquals("Lean week", activity.findViewById<TextView>(R.id.description_txt).text.toString())
        // Only Monday is picked here, so Milk is 250 ml and Eggs stay at 2 with no unit.
        assertEquals(listOf("Oats 120.5 g", "Milk 250 ml", "Eggs 2"), foods.rows())

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(days.isShown)
        days.getChildAt(1).performClick()
        idle()
        next.performClick()
        idle()
        // With Day 2 picked as well, Milk becomes 250 + 200 = 450 ml, and Rice is added after the
        // Monday foods.
        assertEquals(listOf("Oats 120.5 g", "Milk 450 ml", "Eggs 2", "Rice 100 g"), foods.rows())

        // The first back returns to the day list and the second leaves the shopping list, landing
        // on the menu screen.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.menuFragment, nav.currentDestination?.id)
    }
}

/*
 * Drives the older plan container screen inside LogWorkoutActivity under Robolectric, against the
 * session's fake server. The single test seeds two text plans and starts the activity. It replaces
 * the navigation graph so the plan container is the start destination, and checks the first plan's
 * body and title. It then sends the activity to the background and back, switches plans through
 * the alternate list, and deletes the shown plan through the popup menu and a confirm dialog. The
 * helpers host, screen and title share one lookup path: activity, then nav host fragment, then its
 * child fragments, then views by id.
 */
package com.valterel.kahunas.workout

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.LogWorkoutActivity
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.viewPlanContainer.ViewPlanContainerFragment
import com.valterel.kahunas.workout.alternatePlans.AlternateWorkoutPlansFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The plan container (old API) as the client home's plan tabs open it. */
@RunWith(RobolectricTestRunner::class)
class PlanContainerTest {
    /**
     * The rule provides session.app, session.server and signIn, which every step below uses.
     */
    @get:Rule
    val session = ApiSession()

    /**
     * Signed-in user JSON listing the same two plan uuids, w1 and w2, that the test puts on the
     * server; the same string is also passed to the graph as the user argument.
     */
    private val client = """{"uuid":"client-1","user_token":"t-client","company":"User",
        "workout_plans":[{"uuid":"w1","title":"Run club"},{"uuid":"w2","title":"Swim club"}]}"""


    /**
     * Looks up the nav host by its container id; the cast throws if the container is empty or
     * holds another fragment type.
     */
    private fun host(activity: ActivityController<LogWorkoutActivity>) =
        activity.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    /**
     * Returns the first child fragment of the nav host that is a T and still has a view, or null.
     * The view check skips fragments whose views are gone, such as ones left on the back stack. T
     * is reified so the is T check works at runtime.
     */
    private inline fun <reified T : Fragment> screen(activity: ActivityController<LogWorkoutActivity>): T? {
        // The condition already holds, so this wait ends at its first check; whatever until runs
        // before that check happens before the fragment lookup.
        until(50) { true }
        return host(activity).childFragmentManager.fragments.firstOrNull { it is T && it.view != null } as T?
    }

    /**
     * Yields the container's title text, or null when the screen or view is missing, so
     * assertEquals can compare it directly.
     */
    private fun title(activity: ActivityController<LogWorkoutActivity>) =
        screen<ViewPlanContainerFragment>(activity)?.view?.findViewById<TextView>(R.id.title_text_view)?.text?.toString()

    /**
     * Checks that the text of one plan is shown, that the button for other plans stays visible
     * across a background and foreground cycle, that picking the second plan swaps the body, and
     * that deleting it finishes the activity.
     */
    @Test
    fun aWorkoutPlanShowsItsTextSwitchesToAnotherPlanAndIsDeleted() {
        session.signIn(client)
        // The two records differ in uuid, title and workout_plans_simple text; that text is what
        // content_text is later expected to show for each plan.
        session.server.put("plans", """{"section":"wp","uuid":"w1","title":"Run club","type":"2","workout_plans_simple":"Run 5k"}""")
        session.server.put("plans", """{"section":"wp","uuid":"w2","title":"Swim club","type":"2","workout_plans_simple":"Swim 1k"}""")
        // setup() takes the activity through create, start and resume, so the nav host and its
        // controller exist before the graph is replaced.
        val activity = Robolectric.buildActivity(LogWorkoutActivity::class.java, Intent(session.app, LogWorkoutActivity::class.java)).setup()
        val navController = host(activity).navController
        // The start destination is changed before setGraph, because setGraph navigates to the
        // start destination at once, passing the bundle as that fragment's arguments.
        val graph = navController.navInflater.inflate(R.navigation.client_nutrition_navigation)
        graph.setStartDestination(R.id.viewPlanContainerFragment)
        // The plan argument names only a uuid, so the body text shown later has to come from the
        // server's plans record for w1.
        navController.setGraph(graph, bundleOf("plansSection" to Section.WorkoutPlans, "plan" to """{"uuid":"w1"}""", "user" to client))

        until(50) { screen<ViewPlanContainerFragment>(activity)?.view?.findViewById<TextView>(R.id.content_text)?.text?.toString() == "Run 5k" }
        assertEquals("Run club", title(activity))
        // The same View object is checked again after the lifecycle cycle, so this assert holds
        // only while that view instance is still the one on screen.
        val otherPlans = screen<ViewPlanContainerFragment>(activity)!!.requireView().findViewById<View>(R.id.other_plans_button)
        assertEquals(View.VISIBLE, otherPlans.visibility)
        // the app goes to the background and comes back
        activity.pause().stop().restart().start().resume()
        until(50) { true }
        assertEquals(View.VISIBLE, otherPlans.visibility)
        otherPlans.performClick()

        // Two rows are expected, one per plan; row 1 must be w2, since clicking it leads to the
        // Swim 1k body and the Swim club title.
        until(50) { screen<AlternateWorkoutPlansFragment>(activity)?.view?.findViewById<RecyclerView>(R.id.plans_recycler)?.childCount == 2 }
        screen<AlternateWorkoutPlansFragment>(activity)!!.requireView().findViewById<RecyclerView>(R.id.plans_recycler)
            .getChildAt(1).findViewById<View>(R.id.alternate_workout_plan_single_title).performClick()
        until(50) { screen<ViewPlanContainerFragment>(activity)?.view?.findViewById<TextView>(R.id.content_text)?.text?.toString() == "Swim 1k" }
        assertEquals("Swim club", title(activity))

        screen<ViewPlanContainerFragment>(activity)!!.requireView().findViewById<View>(R.id.menu_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // findItem looks up a menu item by id, not by position, so this clicks the item whose id
        // is 2. It is delivered straight to the listener that the Robolectric shadow captured.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting the shown plan is expected to finish the activity; the server check then
        // confirms that no plans record with uuid w2 is left.
        until(50) { activity.get().isFinishing }
        assertTrue(session.server.all("plans").none { it["uuid"].asString == "w2" })
    }
}

/*
 * Exercises ClientHomeActivity through ClientHomeScreen, with users signed in on the ApiSession
 * test server. Each bottom tab leads to a start destination that depends on the client's plans: a
 * workout plan opens the plan view, a diet plan opens the plan container, a client without plans
 * gets the no-plan screen, and a nutrition logger gets the diet plan screen. The tests also cover
 * reselecting the shown tab, the view-as-client back button, and the prompt shown on back while a
 * workout is in progress. ClientHomeScreen.reset runs after each test and clears AppState's
 * initialised flag.
 */
package com.valterel.kahunas.lobby

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.coach.CoachActivity
import com.valterel.kahunas.data.menu.KahunasMenuOptions
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.menu.ui.MenuActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutViewModelNew
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientHomeActivityTest {
    @get:Rule
    val session = ApiSession()

    @After
    fun reset() = ClientHomeScreen.reset()

    /**
     * Builds the sign-in JSON for client-1, coached by coach-1. extra is placed before the closing
     * brace, so it must start with a comma.
     */
    private fun client(extra: String = "") =
        """{"uuid":"client-1","user_token":"t-client","coach_uuid":"coach-1","company":"User","fullName":"Ann"$extra}"""

    @Test
    fun eachTabStartsOnItsDestinationForAClientWithPlans() {
        // This client has both plans, so the workout and nutrition tabs open plan screens instead
        // of the no-plan screen.
        session.signIn(client(""","workout_plan_id":"wp-1","diet_plan_id":"dp-1","dietplanName":"Lean""""))
        val home = ClientHomeScreen()
        assertEquals(R.id.clientMainFragment, home.destination)

        home.tapTab(R.id.client_workout_navigation)
        assertEquals(R.id.viewWorkoutPlanFragment, home.destination)
        // The plan view receives the plan uuid, a flag that disables back, and the client
        // serialised as JSON.
        assertEquals("wp-1", home.arguments!!.getString("planuuid"))
        assertTrue(home.arguments!!.getBoolean("disableBack"))
        assertEquals("client-1", Gson().fromJson(home.arguments!!.getString("user"), KIOUser::class.java).uuid)

        home.tapTab(R.id.client_nutrition_navigation)
        assertEquals(R.id.viewPlanContainerFragment, home.destination)
        // Nutrition opens on the diet plans section, with the plan passed as JSON that contains
        // its id.
        assertEquals(Section.DietPlans, home.arguments!!.getSerializable("plansSection"))
        assertTrue(home.arguments!!.getString("plan")!!.contains("dp-1"))

        home.tapTab(R.id.client_calendar_navigation)
        assertEquals(R.id.calendarMainFragment, home.destination)
        home.tapTab(R.id.client_more_navigation)
        assertEquals(R.id.moreFragment, home.destination)
        // The More tab shows a ListView. Clicking the item at Cardio's enum ordinal starts
        // MenuActivity with that option as an extra.
        val menu = home.shownFragment!!.view as ListView
        menu.performItemClick(menu, KahunasMenuOptions.Cardio.ordinal, 0)
        val started = shadowOf(home.activity).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, started.component!!.className)
        assertEquals(KahunasMenuOptions.Cardio, started.getSerializableExtra(KahunasConstants.MENU_CLICKED))
        home.tapTab(R.id.client_home_navigation)
        assertEquals(R.id.clientMainFragment, home.destination)
    }

    @Test
    fun withoutPlansTheWorkoutAndNutritionTabsStartOnNoPlanAndTheLoggerWins() {
        session.signIn(client())
        val home = ClientHomeScreen()
        home.tapTab(R.id.client_workout_navigation)
        assertEquals(R.id.noPLanAddedFragment, home.destination)
        assertEquals("workout", home.arguments!!.getString("navigateFromNoWorkoutPlan"))
        home.tapTab(R.id.client_nutrition_navigation)
        assertEquals(R.id.noPLanAddedFragment, home.destination)
        // The nutrition no-plan screen gets no navigateFromNoWorkoutPlan argument, unlike the
        // workout one.
        assertNull(home.arguments?.getString("navigateFromNoWorkoutPlan"))

        // another client (the profile refresh stores what the server holds for the signed-in uuid)
        session.signIn(client(""","nutrition_logger":true,"diet_plan_id":"dp-2","dietplanName":"Logged"""").replace("client-1", "client-2"))
        // Switching to home first makes the next nutrition tap a new selection, not a reselect of
        // the shown tab.
        home.tapTab(R.id.client_home_navigation)
        home.tapTab(R.id.client_nutrition_navigation)
        assertEquals(R.id.DietPlanFragment, home.destination)
        // Opening the logger screen also makes dp-2 the current plan in KIONutritionLogManager.
        assertEquals("dp-2", KIONutritionLogManager.shared.currentDietPlan?.planId)
    }

    @Test
    fun reselectingTheShownTabKeepsWhereTheClientIs() {
        session.signIn(client())
        val home = ClientHomeScreen()
        // Moves within the home tab without tapping. Reselecting home afterwards must leave the
        // client on this screen, not reset it to clientMainFragment.
        home.navController.navigate(R.id.goalViewFragment)
        home.idle()
        home.tapTab(R.id.client_home_navigation)
        assertEquals(R.id.goalViewFragment, home.destination)
    }

    @Test
    fun leavingViewAsClientReturnsToTheCoach() {
        session.signIn("""{"uuid":"coach-1","user_token":"t-coach","company":"Coach"}""")
        // The coach views client-1 with the client's token. In this mode the back button is
        // visible.
        DataManager.shared.moveToViewAsClient(Gson().fromJson(client(), KIOUser::class.java), "t-client")
        val home = ClientHomeScreen()
        val back = home.activity.binding.viewAsClientBackButton
        assertEquals(View.VISIBLE, back.visibility)

        home.tap(back)
        assertEquals(CoachActivity::class.java.name, shadowOf(home.activity).nextStartedActivity.component?.className)
        assertTrue(home.activity.isFinishing)
        // Leaving ends view-as-client mode and restores the coach as the current user.
        assertFalse(DataManager.shared.shouldGiveVisitedClientUser())
        assertEquals("coach-1", DataManager.shared.currentUser?.uuid)
    }

    @Test
    fun backWithAWorkoutInProgressAsksToDeleteItFirst() {
        session.signIn("""{"uuid":"coach-1","user_token":"t-coach","company":"Coach"}""")
        DataManager.shared.moveToViewAsClient(Gson().fromJson(client(), KIOUser::class.java), "t-client")
        // Any value saved under the current workout day key counts as a workout in progress.
        DataManager.shared.saveString("{}", LogWorkoutViewModelNew.currentWorkoutDayKey)
        val home = ClientHomeScreen()

        home.activity.onBackPressedDispatcher.onBackPressed()
        home.idle()
        val prompt = home.alert
        assertEquals(home.activity.getString(R.string.you_have_a_workout_in_progress),
            prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Here the positive button is Cancel: the activity stays open and the workout is kept.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // Cancel
        home.idle()
        assertFalse(home.activity.isFinishing)
        assertTrue(DataManager.shared.isWorkoutInProgress())

        home.activity.onBackPressedDispatcher.onBackPressed()
        home.idle()
        home.alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick() // Delete
        // Advances the looper clock by 600 ms so delayed work after the delete runs before the
        // finish is checked.
        home.idle(600)
        assertFalse(DataManager.shared.isWorkoutInProgress())
        assertTrue(home.activity.isFinishing)
        assertEquals(CoachActivity::class.java.name, shadowOf(home.activity).nextStartedActivity.component?.className)
    }
}

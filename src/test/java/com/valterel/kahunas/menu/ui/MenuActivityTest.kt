/*
 * Verifies how MenuActivity picks its start destination and arguments from the menu_clicked extra.
 * Each open builds a new activity from an intent, idles the main looper and returns the activity,
 * and nav reads the NavController of its NavHostFragment. The global DataManager.useOldApi flag
 * and the signed-in user, including its company and plan fields, decide the destination, so the
 * tests set both before opening.
 */
package com.valterel.kahunas.menu.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.data.menu.KahunasMenuOptions
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    @get:Rule
    val session = ApiSession()

    /**
     * The cardio notes hold a newline and the welcome pack holds a document URL; both are expected
     * unchanged in the cardio text and in the PDF screen's arguments.
     */
    private val client = """{"uuid": "client-1", "user_token": "token-1", "company": "User",
        "cardio_notes": "Run 5 km\non Mondays", "welcome_pack": "https://docs.example/welcome.pdf"}"""

    /** MenuActivity as the app starts it: the option in "menu_clicked", a check-in date optionally. */
    private fun open(option: KahunasMenuOptions?, date: String? = null): MenuActivity {
        val intent = Intent(session.app, MenuActivity::class.java)
        // Each extra is added only when it is given, so a null option opens the activity without
        // menu_clicked and lands on menuFragment.
        option?.let { intent.putExtra(KahunasConstants.MENU_CLICKED, it) }
        date?.let { intent.putExtra(KahunasConstants.ARGUMENT_SELECTED_CHECK_IN_DATE_KEY, it) }
        return Robolectric.buildActivity(MenuActivity::class.java, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun MenuActivity.nav() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    @Test
    fun eachOptionStartsOnItsDestinationWithItsArguments() {
        session.signIn(client)
        DataManager.useOldApi = true
        val expected = mapOf(
            KahunasMenuOptions.CheckIns to R.id.clientCheckInsFragment,
            KahunasMenuOptions.ProgressDataAndPhotos to R.id.viewDailyCheckInsFragment,
            KahunasMenuOptions.Goals to R.id.goalViewFragment,
            KahunasMenuOptions.Supplements to R.id.noPLanAddedFragment,
            KahunasMenuOptions.Cardio to R.id.textViewFragment,
            KahunasMenuOptions.ExerciseLibrary to R.id.videoLibFragment,
            KahunasMenuOptions.Vault to R.id.vaultViewFragment,
            KahunasMenuOptions.WelcomePack to R.id.PDFViewFragment,
            null to R.id.menuFragment,
        )
        for ((option, destination) in expected) {
            // The option's name is the assertion message, and it is null for the entry without an
            // option.
            assertEquals(option?.name, destination, open(option).nav().currentDestination?.id)
        }

        assertTrue(open(KahunasMenuOptions.CheckIns).nav().currentBackStackEntry!!.arguments!!.getString("user")!!.contains("client-1"))
        // Goals opens goalViewFragment but passes goalEditFragment's id as an Int under action.
        assertEquals(R.id.goalEditFragment, open(KahunasMenuOptions.Goals).nav().currentBackStackEntry!!.arguments!!.getInt("action"))
        val daily = open(KahunasMenuOptions.ProgressDataAndPhotos, "2024-03-05").nav().currentBackStackEntry!!.arguments!!
        assertEquals("2024-03-05", daily.getString("selectedCheckInDate"))
        val pdf = open(KahunasMenuOptions.WelcomePack).nav().currentBackStackEntry!!.arguments!!
        assertEquals("https://docs.example/welcome.pdf", pdf.getString("docUrl"))
        assertEquals("clientMenuScreen", pdf.getString("navigateFrom"))

        // The flag is read at each open, so once it is cleared ExerciseLibrary lands on
        // exercisefragment instead of videoLibFragment, with both the header and the disabled item
        // clicks switched on.
        DataManager.useOldApi = false
        val exercises = open(KahunasMenuOptions.ExerciseLibrary).nav().currentBackStackEntry!!
        assertEquals(R.id.exercisefragment, exercises.destination.id)
        assertTrue(exercises.arguments!!.getBoolean("showheader") && exercises.arguments!!.getBoolean("disabelitemclick"))

        // The replace inserts supplement_plan_id and supplementplanName just before the company
        // key. With a plan set, Supplements opens viewPlanContainerFragment instead of
        // noPLanAddedFragment and passes the plan as Gson JSON.
        session.signIn(client.replace("\"company\"", "\"supplement_plan_id\": \"sp-1\", \"supplementplanName\": \"Vitamins\", \"company\""))
        val supplements = open(KahunasMenuOptions.Supplements).nav().currentBackStackEntry!!
        assertEquals(R.id.viewPlanContainerFragment, supplements.destination.id)
        assertEquals(Section.SupplementPlans, supplements.arguments!!.getSerializable("plansSection"))
        val plan = Gson().fromJson(supplements.arguments!!.getString("plan"), KIOSupplementPlan::class.java)
        assertEquals("sp-1" to "Vitamins", plan.id to plan.name)

        val cardio = open(KahunasMenuOptions.Cardio)
        assertEquals("Cardio", cardio.findViewById<TextView>(R.id.title_text_view).text.toString())
        assertEquals("Run 5 km\non Mondays", cardio.findViewById<TextView>(R.id.content_text_view).text.toString())
        // isShown needs the view and all its ancestors to be visible, so these checks test what
        // the cardio screen really shows.
        assertTrue(cardio.findViewById<View>(R.id.log_cardio_button).isShown)
        assertFalse(cardio.findViewById<View>(R.id.menu_button).isShown)
    }

    @Test
    fun progressDataWithoutADateOpensOnToday() {
        session.signIn(client)
        val daily = open(KahunasMenuOptions.ProgressDataAndPhotos).nav().currentBackStackEntry!!.arguments!!
        // With no date extra, the date argument is today's date, formatted by Joda as year, month
        // and day.
        assertEquals(DateTime.now().toString("yyyy-MM-dd"), daily.getString("selectedCheckInDate"))
    }

    @Test
    fun withoutAUserOnlyTheVaultAndTheExerciseLibraryOpen() {
        DataManager.useOldApi = true
        // No user is signed in here, and each enum constant is tried in turn; all but Vault and
        // ExerciseLibrary fall back to menuFragment.
        for (option in KahunasMenuOptions.values()) {
            val expected = when (option) {
                KahunasMenuOptions.Vault -> R.id.vaultViewFragment
                KahunasMenuOptions.ExerciseLibrary -> R.id.videoLibFragment
                else -> R.id.menuFragment
            }
            assertEquals(option.name, expected, open(option).nav().currentDestination?.id)
        }
    }
}

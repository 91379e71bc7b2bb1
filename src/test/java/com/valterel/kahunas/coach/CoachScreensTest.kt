/*
 * Robolectric tests that drive the coach's screens end to end against the fake server held by the
 * ApiSession rule. Each test seeds records with session.server.put and then walks the screens
 * through chained helpers. coachHome signs in and builds CoachActivity from the intent the login
 * started, and clientView builds ClientViewActivity from the intent the previous screen started.
 * editClientPlan and editFromViewer then move into a plan editor. Assertions read both the visible
 * view tree and what the server recorded, in its request list and its stored collections. Each
 * started intent is taken with nextStartedActivity, which consumes it, so a helper must read it
 * before the next screen starts another.
 */
package com.valterel.kahunas.coach

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.kahunasModules
import com.valterel.kahunas.coach.clientView.ClientViewActivity
import com.valterel.kahunas.lobby.ClientHomeActivity
import com.valterel.kahunas.lobby.ClientHomeScreen
import com.valterel.kahunas.login.LoginActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoachScreensTest {
    /**
     * The same server is seeded by the tests and later read back for the requests the app sent and
     * the records it changed.
     */
    @get:Rule
    val session = ApiSession()

    /**
     * coachHome types this email and password into the sign-in form, so changing them here breaks
     * every test.
     */
    private val coach = """{"uuid": "coach-1", "user_token": "coach-token", "fullName": "Casey Coach", "company": "Coach",
        "email": "casey@example.com", "password": "coach-pass"}"""
    /**
     * coach_uuid ties this client to the coach so it appears on the coach's home, and dietplanName
     * is read back as the plan title in the diet test.
     */
    private val client = """{"uuid": "client-1", "user_token": "client-token", "coach_uuid": "coach-1", "assign_to": "coach-1",
        "fullName": "Alex Client", "company": "User", "nutrition_logger": true, "diet_plan_id": "plan-1", "dietplanName": "Lean bulk"}"""

    /**
     * Runs after every test, including the view-as-client test that builds a ClientHomeScreen.
     */
    @After
    fun reset() = ClientHomeScreen.reset()

    @Before
    fun signInCoach() {
        // Modules are loaded before any activity is built, and both users are seeded before
        // coachHome signs in, because sign-in and the client list are answered from the server.
        loadKoinModules(kahunasModules)
        session.server.put("users", coach)
        session.server.put("users", client)
    }

    /**
     * Flattens the view tree depth first, each parent before its children: a ViewGroup holding two
     * TextViews gives a list of three views.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Matches a substring on shown TextViews, and buttons count because Button extends TextView,
     * so "2000 / 2000" also matches a longer label.
     */
    private fun Activity.shows(text: String) = views(window.decorView).any { it is TextView && it.isShown && it.text.contains(text) }

    private fun Activity.tap(text: String) {
        // Needs an exact text match; first throws NoSuchElementException when no shown view has
        // it, and the earliest view in tree order wins when several do. Idling the main looper
        // afterwards runs work the click posted, such as navigation.
        views(window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast only succeeds on a ClientViewActivity, so calling this on the coach home throws
     * ClassCastException.
     */
    private fun Activity.nav(): NavController =
        ((this as ClientViewActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /** A coach signs in on the sign-in screen and lands where the start routes a coach. */
    private fun coachHome(): Activity {
        val signIn = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        signIn.findViewById<EditText>(R.id.usernameEditText).setText("casey@example.com")
        signIn.findViewById<EditText>(R.id.passwordEditText).setText("coach-pass")
        signIn.findViewById<View>(R.id.signInButton).performClick()
        // The peek does not consume the intent, so the next line still receives it.
        until { shadowOf(signIn).peekNextStartedActivity() != null }
        val route = shadowOf(signIn).nextStartedActivity
        assertEquals(CoachActivity::class.java.name, route.component?.className)
        // The home is built from the very intent the login started, so any extras it carries reach
        // CoachActivity.
        val home = Robolectric.buildActivity(CoachActivity::class.java, route).setup().get()
        // Showing the client's name means the client list has loaded, which openClient needs
        // before it can tap it.
        until { home.shows("Alex Client") }
        return home
    }

    /** Opens the client from the coach's home. */
    private fun openClient(home: Activity = coachHome()): Activity {
        home.tap("Alex Client")
        return clientView(home, "client-1")
    }

    /** The client view a coach's screen started, once the client's answer is in. */
    private fun clientView(from: Activity, uuid: String): Activity {
        // Consumes the pending intent, so each started screen can be turned into an activity only
        // once.
        val activity = Robolectric.buildActivity(ClientViewActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        until {
            // Waits for both the client's request and the hidden loading container, so the section
            // rows exist before a test taps them.
            session.server.requests.any { it.path == "clients/$uuid" } && activity.findViewById<View>(R.id.loading_container).visibility == View.GONE
        }
        return activity
    }

    @Test
    fun theCoachHomeListsTheCoachsOwnClientsAndATapOpensTheClientsSections() {
        // This user belongs to another coach; asserting it is absent checks that the home lists
        // only the coach's own clients.
        session.server.put("users", """{"uuid": "client-2", "coach_uuid": "coach-2", "fullName": "Sam Other", "company": "User"}""")
        val home = coachHome()
        assertTrue(home.shows("Casey Coach"))
        assertFalse(home.shows("Sam Other"))

        val activity = openClient(home)
        assertTrue(activity.shows("Alex Client"))
        assertEquals(R.id.viewClientFragment, activity.nav().currentDestination?.id)
        // Each section title is passed as the assertion message, so a failure names the missing
        // section.
        listOf(Section.WorkoutPlans, Section.DietPlans, Section.CheckIns, Section.InitQnA, Section.Notes, Section.Vault)
            .forEach { assertTrue(it.title, activity.shows(it.title)) }
        assertFalse(activity.shows(Section.WelcomePack.title))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chat_button).visibility)
    }

    @Test
    fun theDietSectionOfANutritionLoggerOpensTheClientsDietLog() {
        // The meals add up to the totals (1200 + 800 = 2000 calories), and the "2000 / 2000" check
        // below rests on that figure.
        session.server.put("nutrition_log", """{"user_uuid": "client-1", "date": "2025-06-02", "dietPlanDay": "Training day", "completed": "1",
            "totals": {"calories": 2000, "protein": 150, "carbs": 200, "fat": 60},
            "meals": [{"calories": 1200, "protein": 90, "carbs": 120, "fat": 40}, {"calories": 800, "protein": 60, "carbs": 80, "fat": 20}]}""")
        // A log of another user on a different day; its "Rest day" label must not appear in this
        // client's log.
        session.server.put("nutrition_log", """{"user_uuid": "someone-else", "date": "2025-06-03", "dietPlanDay": "Rest day"}""")
        val activity = openClient()

        activity.tap(Section.DietPlans.title)
        assertEquals(R.id.CoachDietPlanFragment, activity.nav().currentDestination?.id)
        until { activity.shows("Training day") }
        assertTrue(activity.shows("Monday, 2 Jun"))
        assertTrue(activity.shows("2000 / 2000"))
        assertFalse(activity.shows("Rest day"))
        // The destination's "plan" argument is JSON whose title must be the client's dietplanName.
        assertEquals("Lean bulk", Gson().fromJson(activity.nav().currentBackStackEntry?.arguments?.getString("plan"), Map::class.java)["title"])
    }

    /** Opens the simple plan editor as the plan viewer does for a client's plan. */
    private fun editClientPlan(activity: Activity) {
        session.server.put("plans", """{"section": "wp", "uuid": "wp-1", "user_uuid": "client-1", "title": "Push pull", "type": "2"}""")
        val plan = """{"uuid": "wp-1", "title": "Push pull", "type": "2", "workout_plans_simple": "Mon push, Thu pull"}"""
        // Navigates straight to the editor with the arguments that the plan viewer passes.
        activity.nav().navigate(R.id.editSimplePlanFragment, bundleOf("type" to Section.WorkoutPlans, "plan" to plan, "forClient" to true))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun editingAPlansTitleSavesItAndNotifiesTheClientWhenAsked() {
        val activity = openClient()
        editClientPlan(activity)
        assertTrue(activity.shows("Edit plan"))
        activity.findViewById<EditText>(R.id.title_edit_text).setText("Push pull legs")
        activity.tap(activity.getString(R.string.save))

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { activity.nav().currentDestination?.id == R.id.viewClientFragment }
        // The last edit request carries notify_user "1", and workout_contents is the plan's
        // unchanged workout_plans_simple.
        val saved = session.server.requests.last { it.path == "plans/editworkoutplan" }
        assertEquals("1", saved.form["notify_user"])
        assertEquals("Mon push, Thu pull", saved.form["workout_contents"])
        assertEquals("Push pull legs", session.server.all("plans").first { it.get("uuid").asString == "wp-1" }.get("title").asString)
    }

    @Test
    fun anEmptyTitleIsRequiredAndNothingIsSent() {
        val activity = openClient()
        editClientPlan(activity)
        val title = activity.findViewById<EditText>(R.id.title_edit_text)
        title.setText("")
        activity.tap(activity.getString(R.string.save))

        // An empty title sets the field's error, keeps the editor open and sends no request under
        // plans/.
        assertEquals(activity.getString(R.string.field_is_required), title.error)
        assertEquals(R.id.editSimplePlanFragment, activity.nav().currentDestination?.id)
        assertFalse(session.server.requests.any { it.path.startsWith("plans/") })
    }

    @Test
    fun viewAsClientTakesTheClientsTokenAndOpensTheClientsApp() {
        val activity = openClient()
        activity.tap(activity.getString(R.string.view_as_client))
        // Switching users needs a server round trip, so the test waits for the started activity
        // before reading it.
        until { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(ClientHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The client's token is fetched with the coach's own token as the bearer.
        assertEquals("Bearer coach-token", session.server.requests.last { it.path == "clients/client-1/token" }.header("Authorization"))
        // After the switch the current user is the client, whose token the client app then uses.
        val user = DataManager.shared.currentUser!!
        assertEquals("client-1", user.uuid)
        assertTrue(user.isClient)

        val clientApp = ClientHomeScreen()
        // The back button is tapped only after the client app has made a call with the client's
        // token.
        until { session.server.requests.any { it.header("Authorization") == "Bearer client-token" } }
        // Going back starts CoachActivity again and restores the coach as the current user.
        clientApp.tap(clientApp.activity.binding.viewAsClientBackButton)
        assertEquals(CoachActivity::class.java.name, shadowOf(clientApp.activity).nextStartedActivity.component?.className)
        assertEquals("coach-1", DataManager.shared.currentUser?.uuid)
    }

    @Test
    fun viewAsClientOfAnotherCoachsClientShowsTheServersMessageAndStaysTheCoach() {
        // A client of a different coach, for whom the server refuses a token.
        session.server.put("users", """{"uuid": "client-2", "user_token": "other-token", "coach_uuid": "coach-2", "fullName": "Sam Other", "company": "User"}""")
        val home = coachHome()
        // The client view is started directly because the coach's home does not list this client.
        ClientViewActivity.start(home, Gson().fromJson("""{"uuid": "client-2"}""", KIOUser::class.java))
        val activity = clientView(home, "client-2")
        activity.tap(activity.getString(R.string.view_as_client))
        until { ShadowDialog.getLatestDialog()?.isShowing == true }

        // The server's message is shown as it arrived, no activity is started, and the current
        // user stays the coach.
        assertEquals("This client is not yours", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("coach-1", DataManager.shared.currentUser?.uuid)
    }

    /** Opens Kim's plan of the section in the plan viewer, once it shows row, and picks Edit Plan. */
    private fun editFromViewer(section: Section, row: String): Activity {
        // Seeds a client with diet and supplement plans under the ids that the plan records in the
        // tests use.
        session.server.put("users", """{"uuid": "client-3", "coach_uuid": "coach-1", "fullName": "Kim Client", "company": "User",
            "diet_plan_id": "dp-1", "dietplanName": "Cut", "supplement_plan_id": "sp-1", "supplementplanName": "Stack"}""")
        val home = coachHome()
        home.tap("Kim Client")
        val activity = clientView(home, "client-3")
        activity.tap(section.title)
        // Advancing the clock by 500 ms lets delayed main-looper work run before the test waits
        // for the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        until { activity.shows(row) }
        activity.findViewById<View>(R.id.menu_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu item is looked up by id 1 and clicked through the popup's listener, so a change
        // in the menu's ids breaks every caller.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * true presses the dialog's positive button and false its negative one; the helper then waits
     * until the app is back on the plan container.
     */
    private fun Activity.saveAndNotify(notify: Boolean) {
        tap(getString(R.string.save))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (notify) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        until { nav().currentDestination?.id == R.id.viewPlanContainerFragment }
    }

    @Test
    fun aDietPlansNewTitleIsSavedWithItsDaysWithoutNotifying() {
        // The day's title is both the row editFromViewer waits for and text that must appear in
        // the saved dietplan field.
        session.server.put("plans", """{"section": "dp", "uuid": "dp-1", "title": "Cut", "diet_days": [{"title": "Training day", "type": "1"}]}""")
        val activity = editFromViewer(Section.DietPlans, "Training day")
        assertEquals(R.id.editDietPlanFragment, activity.nav().currentDestination?.id)
        activity.findViewById<EditText>(R.id.title_edit_text).setText("Cut, week 2")
        activity.saveAndNotify(false)

        val saved = session.server.requests.last { it.path == "plans/editdietplan" }
        assertEquals("0", saved.form["notify_user"])
        assertTrue(saved.form["dietplan"]!!.contains("Training day"))
        // single() fails if a second plan appears, so this also checks that the save updated the
        // existing record.
        assertEquals("Cut, week 2", session.server.all("plans").single().get("title").asString)
    }

    @Test
    fun aSupplementPlansNotesAreSavedAndTheClientNotified() {
        // The notes are replaced, while the supplement list must reach the server unchanged in
        // supplement_detail.
        session.server.put("plans", """{"section": "sp", "uuid": "sp-1", "title": "Stack", "type": "1", "additional_notes": "With food",
            "supplement_details": [{"name": "Creatine"}]}""")
        val activity = editFromViewer(Section.SupplementPlans, "Creatine")
        assertEquals(R.id.editSupplementPlanFragment, activity.nav().currentDestination?.id)
        activity.findViewById<EditText>(R.id.contents_edit_text).setText("After training")
        activity.saveAndNotify(true)

        val saved = session.server.requests.last { it.path == "plans/editsupplementplan" }
        assertEquals("1", saved.form["notify_user"])
        assertTrue(saved.form["supplement_detail"]!!.contains("Creatine"))
        assertEquals("After training", session.server.all("plans").single().get("additional_notes").asString)
    }

    @Test
    fun aDocumentPlanDropsItsOldPdfAndUploadsAPickedOne() {
        // The row waited for is the plan's title, and old.pdf is the document that Remove must
        // queue for deletion.
        session.server.put("plans", """{"section": "dp", "uuid": "dp-1", "title": "Cut", "document_attached": "old.pdf", "documents": ["old.pdf"]}""")
        val activity = editFromViewer(Section.DietPlans, "Cut")
        assertEquals(R.id.editDocumentPlanFragment, activity.nav().currentDestination?.id)
        activity.tap(activity.getString(R.string.remove))
        activity.tap(activity.getString(R.string.attach_document))
        // The picker must be a document-open intent; its result is then fed back with a file Uri,
        // as a user's pick would be.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val pdf = File(activity.cacheDir, "week1.pdf").apply { writeText("%PDF-1.4") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shows("week1.pdf"))
        activity.saveAndNotify(false)

        // Exactly one delete request carries the removed name, and the stored plan ends up with
        // only the uploaded file.
        assertEquals("[\"old.pdf\"]", session.server.requests.single { it.path == "plans/dp/dp-1/delete-documents" }.form["files"])
        assertEquals("[\"week1.pdf\"]", session.server.all("plans").single().get("documents").toString())
    }

    @Test
    fun aNewDocumentProgramUploadsAPickedPdf() {
        session.server.put("programs", """{"uuid": "p4", "title": "Strength", "user_uuid": "client-4", "owner_uuid": "coach-1",
            "workout_plan": {"title": "Strength", "type": {"id": 3}, "workout_days": []}}""")
        // currentWorkoutPlanNew points the client at the program, so the workout section loads
        // plans/wp/p4.
        session.server.put("users", """{"uuid": "client-4", "coach_uuid": "coach-1", "fullName": "Jo Client", "company": "User",
            "currentWorkoutPlanNew": {"uuid": "p4"}}""")
        val home = coachHome()
        home.tap("Jo Client")
        val activity = clientView(home, "client-4")
        activity.tap(Section.WorkoutPlans.title)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        until { session.server.requests.any { it.path == "plans/wp/p4" } }
        // the plan's menu opens once the plan has loaded
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The click is retried inside the wait, each time after advancing the clock by 100 ms,
            // until a popup menu exists.
            activity.findViewById<View>(R.id.header_menu_btn).performClick()
            ShadowPopupMenu.getLatestPopupMenu() != null
        }
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { activity.nav().currentDestination?.id == R.id.editDocumentPlanNewFragment }
        activity.tap(activity.getString(R.string.attach_document))
        val picker = shadowOf(activity).nextStartedActivityForResult
        val pdf = File(activity.cacheDir, "program.pdf").apply { writeText("%PDF-1.4") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        shadowOf(Looper.getMainLooper()).idle()
        activity.tap(activity.getString(R.string.save))
        until { activity.nav().currentDestination?.id == R.id.viewWorkoutPlanFragment }

        // The program's type id reaches the edit request as the string "3".
        assertEquals("3", session.server.requests.single { it.path == "plans/editworkoutplan" }.form["type"])
        assertEquals("[\"program.pdf\"]", session.server.all("programs").single().get("documents").toString())
    }
}

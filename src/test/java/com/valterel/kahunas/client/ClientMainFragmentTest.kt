/*
 * Tests the client home screen through the ClientHomeScreen helper, which hosts ClientMainFragment
 * and exposes its navController, current destination and arguments, activity controller and latest
 * alert. client builds the profile JSON and splices optional fields in before its closing brace.
 * The private extensions reach the fragment's binding and find section rows by title. Each test
 * signs in or stores a user, builds the home, then taps views and checks where navigation lands,
 * what DataManager stored and what the fake server received. reset runs after every test so the
 * helper's state does not carry over.
 */
package com.valterel.kahunas.client

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.activity.ChannelListActivity
import com.valterel.kahunas.chat.newChat.data.ChatNavType
import com.valterel.kahunas.databinding.FragmentClientMainBinding
import com.valterel.kahunas.lobby.ClientHomeScreen
import com.valterel.kahunas.remoteMessages.NotificationType
import com.valterel.kahunas.remoteMessages.RemoteMessageData
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.uiUtils.SectionsAdapter
import com.google.gson.Gson
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // every section row on screen
class ClientMainFragmentTest {
    @get:Rule
    val session = ApiSession()

    @After
    fun reset() = ClientHomeScreen.reset()

    /**
     * extra must start with a comma because it is inserted just before the closing brace. Tests
     * also rewrite this JSON with replace, for example turning initialqa_fill 1 into 0.
     */
    private fun client(extra: String = "") =
        """{"uuid":"client-1","user_token":"t-client","coach_uuid":"coach-1","company":"User","fullName":"Ann","timezone":"Europe/London",""" +
            """"check_in_form_id":"form-1","checkinName":"Weekly","initialqa_fill":1$extra}"""

    /**
     * The cast fails the test if the home is showing any fragment other than ClientMainFragment.
     */
    private val ClientHomeScreen.page get() = (shownFragment as ClientMainFragment).binding!!
    private val FragmentClientMainBinding.sections get() = sectionsRecyclerView.adapter as SectionsAdapter

    /**
     * Only attached children are read, so a title counts as shown only when its row is laid out on
     * screen.
     */
    private fun FragmentClientMainBinding.titles() =
        (0 until sectionsRecyclerView.childCount).map {
            sectionsRecyclerView.getChildAt(it).findViewById<TextView>(R.id.section_title).text.toString()
        }

    /**
     * first throws NoSuchElementException when no laid-out row has that title.
     */
    private fun ClientHomeScreen.row(title: String) =
        (0 until page.sectionsRecyclerView.childCount).map { page.sectionsRecyclerView.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.section_title).text == title }

    @Test
    fun theHomeShowsTheClientsSectionsAndATapOpensOne() {
        // coach_notes adds a Notes section. For this profile the Cardio and Q&A rows are absent.
        session.signIn(client(""","coach_notes":"Drink water""""))
        val home = ClientHomeScreen()
        val titles = home.page.titles()
        assertEquals(listOf("Workout Plans", "Diet Plans", "Supplement Plans", "Check-ins"), titles.take(4))
        assertTrue(titles.contains("Notes"))
        assertFalse(titles.contains("Cardio")) // no cardio notes
        assertFalse(titles.contains("Q&A"))

        // The Check-ins row navigates to clientCheckInsFragment with the user serialized as JSON
        // in the "user" argument.
        home.tap(home.row("Check-ins"))
        assertEquals(R.id.clientCheckInsFragment, home.destination)
        assertEquals("client-1", Gson().fromJson(home.arguments!!.getString("user"), KIOUser::class.java).uuid)
    }

    @Test
    fun editModeSaveStoresTheNewOrderAndCancelKeepsTheOldOne() {
        session.signIn(client())
        val home = ClientHomeScreen()
        // A long press enters edit mode, which shows the edit header.
        home.row("Diet Plans").performLongClick()
        home.idle()
        assertEquals(View.VISIBLE, home.page.listEditModeHeaderView.root.visibility)
        // Moving index 1 to 0 puts Diet Plans above Workout Plans.
        home.page.sections.onRowMoved(1, 0) // what the touch helper reports when a row is dragged up
        // Save hides the edit header, writes the new order to DataManager's sections list and
        // redraws the rows in that order.
        home.tap(home.page.listEditModeHeaderView.listEditModeSaveBtn)
        assertEquals(View.GONE, home.page.listEditModeHeaderView.root.visibility)
        assertEquals(listOf(Section.DietPlans, Section.WorkoutPlans), DataManager.shared.getSectionsList().take(2))
        assertEquals(listOf("Diet Plans", "Workout Plans"), home.page.titles().take(2))

        home.row("Check-ins").performLongClick()
        home.idle()
        // Cancel drops this pending move of Check-ins, so both the stored and the shown order keep
        // the earlier saved result.
        home.page.sections.onRowMoved(3, 0)
        home.tap(home.page.listEditModeHeaderView.listEditModeCancelBtn)
        assertEquals(listOf(Section.DietPlans, Section.WorkoutPlans), DataManager.shared.getSectionsList().take(2))
        assertEquals(listOf("Diet Plans", "Workout Plans"), home.page.titles().take(2))
    }

    @Test
    fun theGoalCountdownShowsForAComingGoalAndHidesForAPastOne() {
        // The goal date uses the yyyy-MM-dd format of goal_countdown, ten days after today.
        val inTenDays = LocalDate.now().plusDays(10).toString("yyyy-MM-dd")
        session.signIn(client(""","goal_countdown":"$inTenDays","goal_title":"Race day""""))
        val home = ClientHomeScreen()
        val goal = home.page.clientGoalCountdownView
        home.waitFor { goal.root.visibility == View.VISIBLE }
        assertEquals("Race day", goal.goalTimerTitle.text)
        assertEquals("01", goal.timerValue1Layout.goalTimerItemTimeText.text) // 1 week, 2 days

        // Tapping the countdown card opens goalViewFragment.
        home.tap(goal.root)
        assertEquals(R.id.goalViewFragment, home.destination)

        // After popping back, the card must reappear before the lifecycle part starts.
        home.navController.popBackStack()
        home.idle()
        home.waitFor { home.page.clientGoalCountdownView.root.visibility == View.VISIBLE }

        // the goal passes while the app is in the background
        DataManager.shared.saveClientGoalCountdown("2000-01-01")
        // Pause, stop, start and resume replay a return from the background. The past goal date
        // stored just before makes the card hidden afterwards.
        home.controller.pause().stop()
        home.controller.start().resume()
        home.idle(1100)
        assertEquals(View.GONE, home.page.clientGoalCountdownView.root.visibility)
    }

    @Test
    fun theHeaderOpensProfileChatAndNotificationsAndShowsBadges() {
        session.signIn(client())
        // An unread message addressed to client-1 makes the messages badge show after loading.
        session.server.put("messages", """{"receiver_uuid":"client-1","read":false}""")
        val home = ClientHomeScreen()
        val header = home.page.headerView
        home.waitFor { header.messagesBadge.visibility == View.VISIBLE }

        // The messages button starts ChannelListActivity with the CLIENT nav type and the client's
        // uuid as kio_user.
        home.tap(header.messagesButton)
        val chat = shadowOf(home.activity).nextStartedActivity
        assertEquals(ChannelListActivity::class.java.name, chat.component?.className)
        assertEquals(ChatNavType.CLIENT.value, chat.getIntExtra("nav_type", -1))
        assertEquals("client-1", chat.getStringExtra("kio_user"))

        // A local broadcast with the update-badge action and the CheckIn badge type turns on the
        // notifications badge.
        LocalBroadcastManager.getInstance(home.activity).sendBroadcast(
            Intent(RemoteMessageData.UPDATE_BADGE.value).putExtra("badge_type", NotificationType.CheckIn.value))
        home.idle()
        assertEquals(View.VISIBLE, header.notificationsBadge.visibility)

        // The notifications and profile buttons navigate within the home. popBackStack returns to
        // it between the two taps.
        home.tap(header.notificationsButton)
        assertEquals(R.id.notificationsFragment, home.destination)
        home.navController.popBackStack()
        home.idle()
        home.tap(home.page.headerView.profileButtonArea)
        assertEquals(R.id.profileFragment, home.destination)
    }

    @Test
    fun theProfileRefreshStoresTheServersProfileAndShowsIt() {
        // Here the server holds a renamed profile while DataManager holds the old one, with no
        // signIn. The home's refresh replaces the stored user and the header name, and the stored
        // token is still "t-client".
        session.server.put("users", client().replace("\"Ann\"", "\"Ann Renamed\""))
        DataManager.shared.saveCurrentUserUseCase(Gson().fromJson(client(), KIOUser::class.java))
        val home = ClientHomeScreen()
        home.waitFor { home.page.headerView.profileName.text == "Ann Renamed" }
        assertEquals("Ann Renamed", DataManager.shared.currentUser?.fullName)
        assertEquals("t-client", DataManager.shared.currentUser?.user_token)
    }

    @Test
    fun theCheckInButtonsOpenTheWeeklyFormOrAskAboutASavedDraftAndTheDailyForm() {
        session.signIn(client())
        val home = ClientHomeScreen()
        // With no draft, the button goes straight to fillCheckInFragment with the form named by
        // check_in_form_id.
        home.tap(home.page.checkInButton)
        assertEquals(R.id.fillCheckInFragment, home.destination)
        assertEquals("form-1", Gson().fromJson(home.arguments!!.getString("checkInForm"), KIOCheckInForm::class.java).uuid)
        home.navController.popBackStack()
        home.idle()

        // A weekly draft stored under this key makes the button stay on the home and ask first.
        // The positive button then continues to the fill screen.
        DataManager.shared.saveString(Gson().toJson(KIOCheckInForm(uuid = "form-1")), "FillCheckIn.currentCheckIn")
        home.tap(home.page.checkInButton)
        assertEquals(R.id.clientMainFragment, home.destination)
        home.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // Continue
        home.idle()
        assertEquals(R.id.fillCheckInFragment, home.destination)

        home.navController.popBackStack()
        home.idle()
        // The daily button always opens fillDailyCheckInFragment, without a draft prompt in this
        // case.
        home.tap(home.page.dailyCheckInButton)
        assertEquals(R.id.fillDailyCheckInFragment, home.destination)
    }

    @Test
    fun anUnfilledInitialQuestionnaireOpensAfterTheRefreshAndNotAgainOnceSent() {
        session.server.put("forms", """{"uuid":"qa-1","kind":"qna","title":"Initial Q&A","fieldsDescription":[{"label":"Your goal?","type":"text","required":true}]}""")
        // initialqa_fill 0 plus questionnaire_form_id makes the home open the Q&A form after its
        // profile refresh, with isQnA set and the form in checkInForm.
        session.signIn(client().replace("\"initialqa_fill\":1", "\"initialqa_fill\":0,\"questionnaire_form_id\":\"qa-1\""))
        val home = ClientHomeScreen()
        home.waitFor { home.destination == R.id.fillCheckInFragment }
        assertTrue(home.arguments!!.getBoolean("isQnA"))
        assertEquals("qa-1", Gson().fromJson(home.arguments!!.getString("checkInForm"), KIOCheckInForm::class.java).uuid)

        val screen = home.activity.window.decorView
        home.waitFor { screen.findViewWithTag<EditText>("Your goal?") != null }
        screen.findViewWithTag<EditText>("Your goal?").setText("Run 10k")
        home.tap(home.activity.findViewById(R.id.header_next_btn))
        home.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Profile requests are counted before confirming, so the wait below can detect the two new
        // refreshes the confirmation triggers.
        val refreshes = session.server.requests.count { it.path == "clients/client-1" }
        home.tap(home.alert.getButton(DialogInterface.BUTTON_POSITIVE))
        // the home's two profile refreshes (its own and the header's) both answer before it handles either
        val deadline = System.currentTimeMillis() + 30_000
        // Polls for up to 30 seconds. The 500 ms sleep after it leaves time for both responses to
        // arrive before idle runs their handlers.
        while (session.server.requests.count { it.path == "clients/client-1" } < refreshes + 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(500)
        home.idle()
        // After sending, the home stays in front rather than reopening the Q&A form, and the
        // answer is stored in the qna collection.
        assertEquals(R.id.clientMainFragment, home.destination)
        assertEquals("Run 10k", session.server.all("qna").single().getAsJsonArray("fields")[0].asJsonObject["value"].asString)
    }

    @Test
    fun theFirstOpenOffersHealthConnectWhichThisDeviceLacks() {
        session.signIn(client())
        val home = ClientHomeScreen()
        // Navigating to the home with isFirstOpenScreen true shows the health connection dialog
        // fragment under this tag.
        home.navController.navigate(R.id.clientMainFragment, bundleOf("isFirstOpenScreen" to true))
        home.idle()
        val offer = home.activity.supportFragmentManager.findFragmentByTag("google_health_connection_dialog_fragment") as DialogFragment
        // Connect on this device replaces the offer with a different fragment under the same tag,
        // and that fragment has no connect button.
        home.tap(offer.requireView().findViewById(R.id.btn_connect))
        val noDevice = home.activity.supportFragmentManager.findFragmentByTag("google_health_connection_dialog_fragment") as DialogFragment
        assertTrue(noDevice !== offer)
        assertTrue(noDevice.requireView().findViewById<TextView>(R.id.btn_connect) == null)
    }
}

/*
 * Drives the messaging service and KIONotification under Robolectric, and checks what a user would
 * see. onMessageReceived gets a RemoteMessage whose land_at JSON names a category. The tests then
 * read the posted notification, its badge broadcast and the intent behind its tap, which a
 * client's home or a coach's activity routes to a screen. onNewToken is checked both with a user
 * signed in and before sign-in. DataManager.fcmToken and ClientHomeScreen keep state across tests,
 * so reset clears them after each one.
 */
package com.valterel.kahunas.remoteMessages

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.activity.ChannelListActivity
import com.valterel.kahunas.coach.CoachActivity
import com.valterel.kahunas.coach.clientView.ClientViewActivity
import com.valterel.kahunas.kahunasModules
import com.valterel.kahunas.lobby.ClientHomeActivity
import com.valterel.kahunas.lobby.ClientHomeScreen
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.uiUtils.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @get:Rule
    val session = ApiSession()

    private val coach = """{"uuid": "coach-1", "user_token": "coach-token", "fullName": "Casey Coach", "company": "Coach"}"""
    /**
     * The client's coach_uuid equals the coach's uuid, and the two users differ in company: Coach
     * against User.
     */
    private val client = """{"uuid": "client-1", "user_token": "client-token", "coach_uuid": "coach-1", "fullName": "Alex Client", "company": "User"}"""

    /**
     * The FCM token and ClientHomeScreen are shared between tests, so both are cleared after each
     * test to keep one test's token or screen from leaking into the next.
     */
    @After
    fun reset() {
        DataManager.fcmToken = ""
        ClientHomeScreen.reset()
    }

    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Every push has the same title and body; only land_at, the JSON carrying the category and
     * ids, changes between tests.
     */
    private fun push(landAt: String) = RemoteMessage.Builder("kahunas@fcm")
        .addData("title", "Alex Client").addData("body", "Cardio logged").addData("land_at", landAt).build()

    @Test
    fun aPushPostsANotificationOnTheKahunasChannelWhoseTapOpensItsScreen() {
        session.signIn(client)
        // Collects the badge_type extra of each UPDATE_BADGE local broadcast, so the test can
        // check which badge a push asks to refresh.
        val badges = ArrayList<String?>()
        LocalBroadcastManager.getInstance(session.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { badges.add(intent.getStringExtra("badge_type")) }
        }, IntentFilter(RemoteMessageData.UPDATE_BADGE.value))

        service().onMessageReceived(push("""{"category": "CARDIO_LOG", "userid": "client-1"}"""))
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
        // looper is run before the badges list is read.
        shadowOf(Looper.getMainLooper()).idle()

        val manager = session.app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("kahunas_app", posted.channelId)
        assertTrue(manager.getNotificationChannel("kahunas_app") != null)
        assertEquals(R.drawable.ic_notificaiton, posted.smallIcon.resId)
        assertEquals("Alex Client", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Cardio logged", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The upper-case category CARDIO_LOG yields exactly one badge broadcast, carrying the
        // CardioLogged value.
        assertEquals(listOf<String?>(NotificationType.CardioLogged.value), badges)

        // The content intent is what a tap would start; its saved intent targets
        // ClientHomeActivity and is handed to ClientHomeScreen to see where it lands.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(ClientHomeActivity::class.java.name, intent.component?.className)
        val home = ClientHomeScreen(intent)
        assertEquals(R.id.calendarMainFragment, home.destination)
        assertEquals("client-1", Gson().fromJson(home.arguments?.getString("user"), KIOUser::class.java).uuid)
    }

    @Test
    fun twoPushesEachOpenWithTheirOwnDeepLink() {
        session.signIn(client)
        val service = service()
        service.onMessageReceived(push("""{"category": "CARDIO_LOG", "userid": "client-1"}"""))
        service.onMessageReceived(push("""{"category": "check_in", "userid": "coach-1", "checkinid": "ci-7"}"""))

        val posted = shadowOf(session.app.getSystemService(NotificationManager::class.java)).allNotifications
        val types = posted.map { shadowOf(it.contentIntent).savedIntent.getStringExtra(RemoteMessageData.PUSH_NOTIFICATION.value) }
            .map { Gson().fromJson(it, KIONotification::class.java).type }
        // Each tap intent carries its own KIONotification JSON under PUSH_NOTIFICATION; comparing
        // the types as a set ignores the order in which the notifications are listed.
        assertEquals(setOf(NotificationType.CardioLogged.value, NotificationType.CheckIn.value), types.toSet())
    }

    @Test
    fun aNewTokenReachesTheStandInForTheSignedInUser() {
        session.signIn(client)
        service().onNewToken("fcm-token-1")

        assertEquals("fcm-token-1", DataManager.fcmToken)
        until { session.server.all("push_tokens").isNotEmpty() }
        val saved = session.server.all("push_tokens").single()
        assertEquals("fcm-token-1", saved.get("token").asString)
        assertEquals("client-1", saved.get("user_uuid").asString)
    }

    @Test
    fun aTokenFcmGaveBeforeSignInReachesTheStandInWhenTheClientsDashboardOpens() {
        // Robolectric runs no startup providers, so a test WorkManager and the app's Koin modules
        // are set up before the service and the dashboard are used.
        WorkManagerTestInitHelper.initializeTestWorkManager(session.app)
        loadKoinModules(kahunasModules)
        service().onNewToken("fcm-token-2")
        session.signIn(client)
        // A token received while signed out is not sent at sign-in: the server still has no
        // push_tokens record at this point.
        assertTrue(session.server.all("push_tokens").isEmpty())

        val home = ClientHomeScreen()
        // Navigating the dashboard to the daily check-ins is what sends the earlier token, paired
        // with the now signed-in client's uuid.
        home.navController.navigate(R.id.viewDailyCheckInsFragment)
        home.waitFor { session.server.all("push_tokens").isNotEmpty() }
        val saved = session.server.all("push_tokens").single()
        assertEquals("fcm-token-2" to "client-1", saved.get("token").asString to saved.get("user_uuid").asString)
    }

    @Test
    fun aCoachsTappedPushOpensTheScreenItsTypeNamesOverTheClientsView() {
        loadKoinModules(kahunasModules)
        session.signIn(coach)
        // Puts the client on the server, since the pushes below name client-1 as their user.
        session.server.put("users", client)
        val manager = session.app.getSystemService(NotificationManager::class.java)
        // taps the notification a push posts; returns what the coach's home started
        fun tap(landAt: String): Intent {
            // Clears earlier notifications so that single() sees only the one this tap's push
            // posts.
            manager.cancelAll()
            service().onMessageReceived(push(landAt))
            val pending = shadowOf(manager).allNotifications.single().contentIntent
            val intent = Intent(shadowOf(pending).savedIntent).also { pending.cancel() }
            assertEquals(CoachActivity::class.java.name, intent.component?.className)
            // Sets up CoachActivity with the tapped intent and returns the activity it started
            // next, which is where the push sends the coach.
            return shadowOf(Robolectric.buildActivity(CoachActivity::class.java, intent).setup().get()).nextStartedActivity
        }
        fun clientView(started: Intent): NavController {
            assertEquals(ClientViewActivity::class.java.name, started.component?.className)
            val activity = Robolectric.buildActivity(ClientViewActivity::class.java, started).setup().get()
            // Runs the main looper so that any navigation posted during setup has happened before
            // the nav controller is read.
            shadowOf(Looper.getMainLooper()).idle()
            return (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        }

        val chat = tap("""{"category": "chat", "channel_id": "messaging:abc", "userid": "client-1"}""")
        assertEquals(ChannelListActivity::class.java.name to "messaging:abc", chat.component?.className to chat.getStringExtra("kio_channel_id"))

        val checkIn = clientView(tap("""{"category": "check_in", "userid": "client-1", "checkinid": "ci-7"}"""))
        assertEquals(R.id.viewCheckInContainerFragment, checkIn.currentDestination?.id)
        val opened = Gson().fromJson(checkIn.currentBackStackEntry?.arguments?.getString("checkIn"), KIOCheckIn::class.java)
        assertEquals("ci-7" to "client-1", opened.uuid to opened.user_uuid)
        // The check-in screen sits on top of the client screen in the back stack. The check-in's
        // uuid comes from checkinid and its user from userid.
        assertEquals(R.id.viewClientFragment, checkIn.previousBackStackEntry?.destination?.id)

        val plan = clientView(tap("""{"category": "workout_plan", "fid": "wp-2"}"""))
        assertEquals(R.id.viewWorkoutPlanFragment, plan.currentDestination?.id)
        assertEquals("wp-2", plan.currentBackStackEntry?.arguments?.getString("planuuid"))
    }

    @Test
    fun eachKindOpensItsDestinationWithWhatItNeeds() {
        session.signIn(client)
        val home = ClientHomeScreen()
        fun open(landAt: String): Bundle? {
            // Builds the notification straight from the land_at JSON, acts on the home activity,
            // runs pending work and returns the arguments of the screen shown.
            KIONotification.initWithPush(landAt).performAction(home.activity)
            home.idle()
            return home.arguments
        }

        val checkIn = open("""{"category": "check_in", "userid": "coach-1", "checkinid": "ci-7"}""")
        assertEquals(R.id.viewCheckInContainerFragment, home.destination)
        // The check-in was pushed with userid coach-1, yet it opens with user_uuid client-1, the
        // signed-in client.
        assertEquals("ci-7" to "client-1", Gson().fromJson(checkIn?.getString("checkIn"), KIOCheckIn::class.java).let { it.uuid to it.user_uuid })

        val plan = open("""{"category": "diet_plan", "fid": "dp-1"}""")
        assertEquals(R.id.viewPlanContainerFragment, home.destination)
        // A diet plan opens the plan container on the DietPlans section, with fid as the plan's
        // uuid.
        assertEquals(Section.DietPlans, plan?.getSerializable("plansSection"))
        assertEquals("dp-1", Gson().fromJson(plan?.getString("plan"), KIODietPlan::class.java).uuid)

        val log = open("""{"category": "workout_log", "userid": "client-1", "workoutlog": "log-3"}""")
        assertEquals(R.id.logedWorkoutFragment, home.destination)
        // The workout log is passed as a JSON string, with workoutlog as logid and userid as
        // user_uuid.
        assertEquals("""{"logid":"log-3","user_uuid":"client-1"}""", log?.getSerializable("workoutLog"))

        assertEquals("wp-2", open("""{"category": "workout_plan", "fid": "wp-2"}""")?.getString("planuuid"))
        assertEquals(R.id.viewWorkoutPlanFragment, home.destination)

        // A Broadcast notification needs no push JSON; its message is shown in an alert instead of
        // opening a screen.
        KIONotification(type = NotificationType.Broadcast.value, message = "Gym closed on Monday").performAction(home.activity)
        home.idle()
        assertEquals("Gym closed on Monday", home.alert.findViewById<TextView>(android.R.id.message)?.text.toString())
    }

    @Test
    fun thePushCategoryDecidesTheTypeAndTheFieldsItCarries() {
        val chat = KIONotification.initWithPush("""{"category": "chat", "channel_id": "messaging:abc"}""")
        assertEquals(NotificationType.ChatNew.value, chat.type)
        assertEquals("messaging:abc", chat.channelCid)
        assertEquals("null", chat.userUUID)

        // Category matching ignores case here: Check_In yields CheckIn just as check_in does, with
        // userid as sender_uuid and checkinid as redirectid.
        val checkIn = KIONotification.initWithPush("""{"category": "Check_In", "userid": "client-1", "checkinid": "ci-7"}""")
        assertEquals(NotificationType.CheckIn.value, checkIn.type)
        assertEquals("client-1" to "ci-7", checkIn.sender_uuid to checkIn.redirectid)

        // An unknown category gives a notification with a null type rather than an exception.
        assertNull(KIONotification.initWithPush("""{"category": "birthday"}""").type)
    }

    @Test
    fun viewingAsAClientOnlyAChatPushOpensTheOthersAskToSwitchBack() {
        session.signIn(coach)
        DataManager.shared.moveToViewAsClient(Gson().fromJson(client, KIOUser::class.java), "client-token")
        val home = ClientHomeScreen()
        val shadow = shadowOf(home.activity)
        // Drains the activities started while the home was set up, so the next reads see only what
        // the pushes start.
        while (shadow.nextStartedActivity != null) Unit

        KIONotification.initWithPush("""{"category": "chat", "channel_id": "messaging:abc", "userid": "client-1"}""").performAction(home.activity)
        val chat = shadow.nextStartedActivity
        assertEquals(ChannelListActivity::class.java.name, chat.component?.className)
        assertEquals("messaging:abc", chat.getStringExtra("kio_channel_id"))

        // While viewing as a client, any push other than chat (here cardio_log) opens no screen
        // and shows the view_as_client_error alert instead. Confirming that alert ends viewing as
        // a client and starts CoachActivity.
        KIONotification.initWithPush("""{"category": "cardio_log", "userid": "client-1"}""").performAction(home.activity)
        home.idle()
        assertEquals(session.app.getString(R.string.view_as_client_error), home.alert.findViewById<TextView>(android.R.id.message)?.text.toString())
        assertNull(shadow.nextStartedActivity)

        home.tap(home.alert.getButton(DialogInterface.BUTTON_POSITIVE))
        assertNull(DataManager.shared.viewAsClientUUID)
        assertEquals(CoachActivity::class.java.name, shadow.nextStartedActivity.component?.className)
    }
}

/*
 * Drives ChannelListActivity end to end under Robolectric, using the ApiSession rule and a Stream
 * ChatClient built before each test. Messages are first written as the coach; then a user is
 * signed in and the chat is opened through ChannelListActivity.start, with each test waiting for
 * an expected screen state. Helpers walk the window's TextViews to find and tap shown text and
 * read the navigation destination. The cases cover unread badges, threads, sending, check-in
 * replies with a server-loaded preview, and the view-as-client error.
 */
package com.valterel.kahunas.chat.newChat.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.Gson
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.ChatConstants
import com.valterel.kahunas.chat.newChat.data.ChatNavType
import com.valterel.kahunas.chat.newChat.data.MessageListParams
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.models.User
import io.getstream.chat.android.ui.feature.messages.composer.MessageComposerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChannelListActivityTest {
    @get:Rule
    val session = ApiSession()

    /**
     * Users as JSON for signIn: the coach, and a client whose coach_uuid points at the coach.
     */
    private val coach = """{"uuid": "coach-1", "user_token": "coach-token", "fullName": "Casey Coach", "company": "Coach"}"""
    private val client = """{"uuid": "client-1", "user_token": "client-token", "coach_uuid": "coach-1", "fullName": "Alex Client", "company": "User"}"""

    private lateinit var chat: ChatClient

    @Before
    fun makeChat() {
        // Built fresh before each test on the session's app, so coachWrites can connect as the
        // coach.
        chat = ChatClient.Builder("chat-app", session.app).build()
    }

    /** The coach writes in the direct channel with the client (and in a thread of the first message) while the client is away. */
    private fun coachWrites(vararg texts: String, threadReply: String? = null) {
        chat.connectUser(User(id = "coach-1", name = "Casey Coach"), "t").execute()
        val channel = chat.channel("messaging", "").create(listOf("client-1", "coach-1"), emptyMap()).execute().getOrThrow()
        // Sends each text in order, keeping the first sent message as the parent for the optional
        // thread reply.
        val first = texts.map { chat.channel(channel.cid).sendMessage(Message(text = it)).execute().getOrThrow() }.first()
        threadReply?.let { chat.channel(channel.cid).sendMessage(Message(text = it, parentId = first.id)).execute() }
        // Disconnects the coach before the test signs the client in.
        chat.disconnect(false).execute()
    }

    /** Opens the chat through ChannelListActivity.start from a screen, as the app does, and waits until it settles. */
    private fun openChat(userId: String?, navType: Int, reply: MessageListParams? = null, settled: (Activity) -> Boolean): Activity {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChannelListActivity.start(screen, userId, navType, reply)
        // start is expected to fire an intent from the screen; that intent builds the real
        // activity, so the test sees the extras start puts in.
        val intent = shadowOf(screen).nextStartedActivity
        val activity = Robolectric.buildActivity(ChannelListActivity::class.java, intent).setup().get()
        until { settled(activity) }
        return activity
    }


    /**
     * Collects every TextView under a view, depth first, so text can be matched anywhere in the
     * window.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only shown views count, and a partial match is enough: "Casey Coach" matches "Casey Coach (2
     * unread)".
     */
    private fun Activity.shows(text: String) = texts(window.decorView).any { it.isShown && it.text.contains(text) }

    private fun Activity.showsNoDialog() = (this as ChannelListActivity).supportFragmentManager.fragments.none { it is DialogFragment }

    private fun Activity.tap(text: String) {
        // Clicks the first shown match, then drains the main looper so the navigation it triggers
        // has run.
        texts(window.decorView).first { it.isShown && it.text.contains(text) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.destination() =
        ((this as ChannelListActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination?.id

    @Test
    fun aClientsChatOpensOnTheChannelListAndAChannelOpensItsMessages() {
        coachWrites("Welcome aboard", "Send your photos on Monday")
        session.signIn(client)

        val activity = openChat("client-1", ChatNavType.CLIENT.value) { it.shows("Casey Coach") }
        assertEquals(R.id.customChannelListFragment, activity.destination())
        // Two messages from the coach are expected to show as 2 unread on the client's channel
        // row.
        assertTrue(activity.shows("Casey Coach (2 unread)"))

        activity.tap("Casey Coach")
        assertEquals(R.id.messageListFragment, activity.destination())
        assertTrue(activity.shows("Casey Coach: Welcome aboard"))
        assertTrue(activity.shows("Casey Coach: Send your photos on Monday"))
    }

    @Test
    fun theThreadsTabShowsUnreadThreadsAndBothBadgesCountWhatIsUnread() {
        coachWrites("How was the week?", threadReply = "Remember the weigh-in")
        session.signIn(client)

        val activity = openChat("client-1", ChatNavType.CLIENT.value) { it.shows("Casey Coach") }
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        // One unread channel message and one unread thread reply give a badge of 1 on each tab.
        assertEquals(1, tabs.getBadge(R.id.customChannelListFragment)?.number)
        assertEquals(1, tabs.getBadge(R.id.threadsFragment)?.number)

        tabs.selectedItemId = R.id.threadsFragment
        // The thread row is expected to show its root text with its reply and unread counts.
        until { activity.shows("How was the week?\n1 replies, 1 unread") }
        assertEquals(R.id.threadsFragment, activity.destination())

        activity.tap("How was the week?")
        assertEquals(R.id.messageListFragment, activity.destination())
        assertTrue(activity.shows("Casey Coach: Remember the weigh-in"))
    }

    @Test
    fun theCoachsDirectChatShowsTheMessagesWithNoDialogOverThemAndSendsOne() {
        session.signIn(coach)
        val activity = openChat("client-1", ChatNavType.COACH_DIRECT_USER.value) { it.destination() == R.id.messageListFragment }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.showsNoDialog())

        activity.findViewById<MessageComposerView>(R.id.message_composer_view).apply {
            inputField.setText("See you on Monday")
            sendButton.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shows("Casey Coach: See you on Monday"))
    }

    @Test
    fun aCheckInReplyCarriesTheCheckInAndOpensItsPreviewFromTheServer() {
        // A stored check-in with id ci-7 for the reply to refer to; its weight is written with a
        // comma as 72,5.
        session.server.put(
            "check_ins",
            """{"uuid": "ci-7", "user_uuid": "client-1", "checkin_name": "Weekly check-in", "checkin_day_utc": "Monday",
               "fields": [{"label": "Weight", "value": "72,5", "unit": "kg"}, {"label": "How was your week?", "value": "Strong"}]}""",
        )
        session.signIn(coach)
        // Turned on so the check-in reply path is taken.
        DataManager.enableCheckInReply = true
        // Carries the check-in reply type and the id ci-7, so the sent message can lead back to
        // that check-in.
        val reply = MessageListParams("", "client-1", false, true, "2024-03-04", "Monday, 4 Mar Weekly check-in", ChatConstants.TYPE_CHECK_IN_REPLY, "ci-7")

        val activity = openChat("client-1", ChatNavType.COACH_CHECK_IN_REPLY.value, reply) { it.shows("Replying to") }
        assertEquals(R.id.messageListFragment, activity.destination())
        shadowOf(Looper.getMainLooper()).idle()
        // The banner is expected to show the check-in title with its date, with no dialog over it.
        assertTrue(activity.shows("Replying to Monday, 4 Mar Weekly check-in (2024-03-04)") && activity.showsNoDialog())
        activity.findViewById<MessageComposerView>(R.id.message_composer_view).apply {
            inputField.setText("Great progress")
            sendButton.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // After sending, the reply banner is expected to be gone.
        assertTrue(!activity.shows("Replying to"))

        activity.tap("Casey Coach: Great progress")
        // Tapping the sent reply opens the preview; seeing 72.5 shows the server's 72,5 was loaded
        // and formatted.
        until { activity.shows("72.5") }
        assertEquals(R.id.checkInPreviewFragment, activity.destination())
        assertTrue(activity.shows("Weekly check-in") && activity.shows("How was your week?") && activity.shows("Strong"))
        // The preview is expected to fetch the check-in by id with a GET ending in check-ins/ci-7.
        assertTrue(session.server.requests.any { it.method == "GET" && it.path.endsWith("check-ins/ci-7") })
    }

    @Test
    fun viewingTheAppAsAClientChatShowsTheErrorAndConnectsNobody() {
        session.signIn(coach)
        session.server.put("users", client)
        // Starts view-as-client for the stored client and waits for its callback before the chat
        // is opened.
        session.await { done -> DataManager.shared.startViewAsClient(Gson().fromJson(client, KIOUser::class.java)) { done(it) } }

        openChat("client-1", ChatNavType.CLIENT.value) { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(session.app.getString(R.string.view_as_client_chat_error), dialog.findViewById<TextView>(android.R.id.message)?.text)
        // No chat token request means no user was connected.
        assertTrue(session.server.requests.none { it.path.endsWith("chat/token") })
    }
}

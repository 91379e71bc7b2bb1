/*
 * Exercises the notifications screen that a signed-in client opens from the home header, seeded
 * with notifications on the session's server. putNotification stores them as unread by default,
 * and openNotifications navigates to the screen. The extension properties read the RecyclerView's
 * item count, visible texts and unread dots. Tests then scroll and tap, and compare the results
 * against the server's stored records and the page numbers of its recorded requests.
 */
package com.valterel.kahunas.notifications

import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.lobby.ClientHomeScreen
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationsFragmentTest {
    @get:Rule
    val session = ApiSession()

    @After
    fun reset() = ClientHomeScreen.reset()

    private val client = """{"uuid": "client-1", "user_token": "client-token", "coach_uuid": "coach-1", "fullName": "Alex Client", "company": "User"}"""

    /**
     * By default the helper stores a broadcast with status 0 on day 1; the day is zero-padded, so
     * day 3 becomes 03.
     */
    private fun putNotification(id: String, message: String, type: String = "broadcast", status: String = "0", day: Int = 1) =
        session.server.put(
            "notifications",
            """{"notification_id": "$id", "receiver_uuid": "client-1", "sender_uuid": "coach-1", "message": "$message",
               "type": "$type", "status": "$status", "created_on": "2026-12-${"%02d".format(day)} 10:00:00"}""",
        )

    /** The client's home, on the notifications screen its header's button opens. */
    private fun openNotifications(): ClientHomeScreen {
        session.signIn(client)
        val home = ClientHomeScreen()
        home.tap(home.activity.findViewById(R.id.notifications_button))
        assertEquals(R.id.notificationsFragment, home.destination)
        return home
    }

    private val ClientHomeScreen.list get() = activity.findViewById<RecyclerView>(R.id.notifications_recycler_view)
    /**
     * rows counts every item the adapter holds, while unreadDots counts only the children
     * currently laid out whose unread dot is shown.
     */
    private val ClientHomeScreen.rows get() = list.adapter!!.itemCount
    private val ClientHomeScreen.shown get() = texts(list)
    private val ClientHomeScreen.unreadDots get() = (0 until list.childCount).count { list.getChildAt(it).findViewById<View>(R.id.unread_dot).isShown }

    @Test
    fun theListShowsTheStandInsNotificationsPageByPageAndBackLeaves() {
        (1..12).forEach { putNotification("n$it", "Note %02d".format(it), day = it) }
        val home = openNotifications()

        // The first page holds ten items, newest first, so twelve notifications show Note 12 down
        // to Note 03 and leave Note 02 for page 2.
        home.waitFor { home.rows == 10 }
        assertTrue(home.shown.containsAll(listOf("Note 12", "Note 03")))
        assertFalse(home.shown.contains("Note 02"))

        val scroll = home.activity.findViewById<NestedScrollView>(R.id.scroll_view)
        // The largest scroll offset is the content height minus the viewport height, and scrolling
        // there asks for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        home.waitFor { home.rows == 12 }
        assertTrue(home.shown.contains("Note 01"))
        assertEquals(listOf("1", "2"), session.server.requests.filter { it.path == "notifications" }.map { it.queryValues("page").single() })

        home.tap(home.activity.findViewById(R.id.back_button))
        assertTrue(home.activity.isFinishing)
        assertTrue(DataManager.shared.getBoolean("showRefreshHomePage"))
    }

    @Test
    fun furtherScrollsToTheBottomBeforeThePageAnswersAskForItOnce() {
        (1..12).forEach { putNotification("n$it", "Note %02d".format(it), day = it) }
        val home = openNotifications()
        home.waitFor { home.rows == 10 }

        val scroll = home.activity.findViewById<NestedScrollView>(R.id.scroll_view)
        val bottom = scroll.getChildAt(0).measuredHeight - scroll.measuredHeight
        // Bottom, one pixel up, then bottom again all arrive before page 2 answers, and only one
        // request for page 2 is expected. The final idle lets any extra load show up before the
        // check.
        listOf(bottom, bottom - 1, bottom).forEach { scroll.scrollTo(0, it) }
        home.waitFor { home.rows >= 12 }
        home.idle()
        assertEquals(listOf("1", "2"), session.server.requests.filter { it.path == "notifications" }.map { it.queryValues("page").single() })
        assertEquals(12, home.rows)
    }

    @Test
    fun tappingOneMarksItReadAtTheStandInAndOpensItsDestination() {
        putNotification("n1", "Alex logged cardio", type = "cardio_logged")
        val home = openNotifications()
        home.waitFor { home.rows == 1 }

        home.tap(home.list.getChildAt(0))
        assertEquals(R.id.calendarMainFragment, home.destination)
        // Tapping a cardio_logged notification navigates at once, but the server's status turns to
        // 1 only later, hence the wait.
        home.waitFor { session.server.all("notifications").single().get("status").asString == "1" }
    }

    @Test
    fun readAllClearsTheUnreadCount() {
        putNotification("n1", "First", day = 1)
        putNotification("n2", "Second", day = 2)
        putNotification("n3", "Third", status = "1", day = 3)
        val home = openNotifications()
        home.waitFor { home.rows == 3 }
        // Only the two notifications left at status 0 show a dot.
        assertEquals(2, home.unreadDots)

        home.tap(home.activity.findViewById(R.id.read_all_button))
        home.waitFor { session.server.all("notifications").all { it.get("status").asString == "1" } }
        // After read-all the list loads again, which makes two notifications requests, and no row
        // shows a dot afterwards.
        home.waitFor { session.server.requests.count { it.path == "notifications" } == 2 && home.unreadDots == 0 }
        assertTrue(session.server.requests.any { it.path == "notifications/read-all" })
    }

    @Test
    fun theEndOfTheListShowsNoErrorButAnotherFailureShowsItsMessage() {
        val home = openNotifications()
        home.waitFor { session.server.requests.any { it.path == "notifications" } }
        home.idle()
        // An empty first page marks the end of the list and must not raise a dialog. The
        // maintenance message set next is expected to appear in the alert when the screen is
        // opened again.
        assertEquals(0, home.rows)
        assertEquals(null, ShadowDialog.getLatestDialog())

        session.server.setting("maintenance_message", "Back in five minutes")
        home.navController.navigate(R.id.notificationsFragment)
        home.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Back in five minutes", home.alert.findViewById<TextView>(android.R.id.message)?.text.toString())
    }
}

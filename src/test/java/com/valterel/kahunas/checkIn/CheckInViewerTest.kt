/*
 * Covers the check-in viewer reached from a client's check-in list. openNewest taps the first row.
 * The tests then act through the header's popup menu, the activity-scoped
 * ViewCheckInShareViewModel that holds the loaded list and the current check-in, and the
 * ViewPager2 that pages through them. setUp seeds one user and two check-ins for that user, c1
 * dated after c0. Each test signs in its own role, so the same data is seen by the client and by a
 * coach. Results are read from the fake server's collections, the view model and the rendered
 * text.
 */
package com.valterel.kahunas.checkIn

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.ChatConstants
import com.valterel.kahunas.chat.newChat.data.CheckInReplyParams
import com.valterel.kahunas.checkIn.viewCheckIn.ViewCheckInShareViewModel
import com.valterel.kahunas.checkIn.viewCheckIn.viewCheckInPage.ViewCheckInFragment
import com.valterel.kahunas.coach.clientView.ClientViewActivity
import com.valterel.kahunas.data.moduleDeps.checkInModules
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.MenuHostActivity
import com.valterel.kahunas.testing.texts
import com.valterel.kahunas.testing.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
class CheckInViewerTest {
    @get:Rule
    val session = ApiSession()

    private val client = """{"uuid":"client-1","user_token":"t-client","company":"User","fullName":"Ann"}"""
    private val checkIn = """{"id":"7","uuid":"c1","user_uuid":"client-1","checkin_name":"Week 1","checkin_day_utc":"Thursday",
        "date_utc":1767225600,"can_edit":true,"fields":[{"label":"Weight","type":"number","unit":"kg","value":"72.5"}]}"""

    @Before
    fun setUp() {
        loadKoinModules(listOf(networkModule, checkInModules))
        DataManager.shared.saveString("true", "showSwipeHint")
        session.server.put("users", client)
        // c1 carries an id, can_edit and one Weight answer. c0 has no fields and an earlier
        // date_utc, so it is listed second.
        session.server.put("check_ins", checkIn)
        session.server.put("check_ins", """{"uuid":"c0","user_uuid":"client-1","checkin_name":"Week 0","date_utc":1766620800}""")
    }

    /** The client's check-in list, as the menu opens it, with the newest check-in opened. */
    private fun openNewest(): MenuHostActivity {
        val intent = Intent(session.app, MenuHostActivity::class.java).putExtra("start", R.id.clientCheckInsFragment).putExtra("user", client)
        val activity = Robolectric.buildActivity(MenuHostActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.check_ins_recycler_view)
        // Row 0 is c1 because the list is newest first. The viewer counts as ready once c1's value
        // and unit render together as "72.5 kg".
        until { list.childCount == 2 }
        list.getChildAt(0).performClick()
        until { "72.5 kg" in texts(activity.window.decorView) }
        return activity
    }

    /**
     * Opens the header popup and calls its click listener directly with the item whose id is
     * given. The tests use 1 to edit, 2 to delete and 3 to complete.
     */
    private fun menu(activity: MenuHostActivity, item: Int) {
        activity.findViewById<android.view.View>(R.id.header_menu_btn).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aClientDeletesTheCheckInShownAndTheListNoLongerHasIt() {
        session.signIn(client)
        val activity = openNewest()
        assertTrue("Week 1" in texts(activity.window.decorView))
        // Delete needs no confirmation. The test waits for c1 to leave the server and for the list
        // to shrink to one row.
        menu(activity, 2)
        until { session.server.all("check_ins").none { it["uuid"].asString == "c1" } }
        val list = activity.findViewById<RecyclerView>(R.id.check_ins_recycler_view)
        until { list?.childCount == 1 }
        // The filter keeps only check-in names, since the remaining row has other text as well.
        assertEquals(listOf("Week 0"), texts(list).filter { it.startsWith("Week") })
    }

    @Test
    fun editOpensTheFillScreenWithTheValuesAndSendingUpdatesTheSameCheckIn() {
        session.signIn(client)
        val activity = openNewest()
        // Edit opens the fill screen with c1's stored values already in its fields.
        menu(activity, 1)
        until { activity.window.decorView.findViewWithTag<EditText>("Weight")?.text?.toString() == "72.5" }
        activity.window.decorView.findViewWithTag<EditText>("Weight").setText("71")
        activity.findViewById<android.view.View>(R.id.header_next_btn).performClick()
        // Sending updates c1 in place: its fields hold the new value and the server still has
        // exactly two check-ins.
        until { session.server.all("check_ins").single { it["uuid"].asString == "c1" }["fields"].toString().contains("\"71\"") }
        assertEquals(2, session.server.all("check_ins").size)
    }

    @Test
    fun aCoachSeesTheClientCompletesTheCheckInAndOpensTheClient() {
        // Signed in with company Coach, the viewer shows the client's profile in top_user_view
        // once the seeded user is loaded.
        session.signIn("""{"uuid":"coach-1","user_token":"t-coach","company":"Coach","fullName":"Casey"}""")
        val activity = openNewest()
        until { "Ann" in texts(activity.findViewById(R.id.top_user_view)) }
        // Complete asks for confirmation first. After the positive button, the server stores
        // is_completed "1" and a status-change alert is shown.
        menu(activity, 3)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { session.server.all("check_ins").single { it["uuid"].asString == "c1" }["is_completed"].asString == "1" }
        until { latestAlert().isShowing && latestAlert().findViewById<android.widget.TextView>(android.R.id.message)?.text == activity.getString(R.string.check_in_details_status_change) }

        activity.findViewById<android.view.View>(R.id.top_user_view).performClick()
        // Tapping the client's profile starts ClientViewActivity.
        assertEquals(ClientViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aQnAShowsTheClientsAnswers() {
        session.signIn(client)
        session.server.put("qna", """{"uuid":"q1","user_uuid":"client-1","fields":[{"label":"Your goal?","value":"Run 10k"}]}""")
        // isQnA makes the container show the answers stored in the qna collection, and the header
        // menu stays hidden.
        val intent = Intent(session.app, MenuHostActivity::class.java).putExtra("start", R.id.viewCheckInContainerFragment)
            .putExtra("checkIn", """{"uuid":"q1","user_uuid":"client-1"}""").putExtra("isQnA", true)
        val activity = Robolectric.buildActivity(MenuHostActivity::class.java, intent).setup().get()
        until { "Run 10k" in texts(activity.window.decorView) }
        assertTrue("Your goal?" in texts(activity.window.decorView))
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.header_menu_btn).visibility)
    }

    @Test
    fun aReloadedLongerListSelectsItsOwnCheckIns() {
        session.signIn(client)
        val activity = openNewest()
        // The view model is scoped to the activity, so this call returns the same instance the
        // pager's pages share.
        val model = ViewModelProvider(activity)[ViewCheckInShareViewModel::class.java]
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        // Page 1 is c0, the older check-in.
        pager.setCurrentItem(1, false)
        until { model.currentCheckIn.value?.uuid == "c0" }
        // Prepending c2 shifts every index by one. The pager follows c0 to item 2, the current
        // check-in stays c0, and page 0 now selects c2.
        model.clientsCheckIns.value = ArrayList(listOf(KIOCheckIn(uuid = "c2", checkin_name = "Week 2")) + model.clientsCheckIns.value!!)
        assertEquals(2, pager.currentItem)
        assertEquals("c0", model.currentCheckIn.value?.uuid)
        pager.setCurrentItem(0, false)
        assertEquals("c2", model.currentCheckIn.value?.uuid)
    }

    @Test
    fun swipingBackToACheckInKeepsItsAnswersAndOneTitleRow() {
        session.signIn(client)
        val activity = openNewest()
        val model = ViewModelProvider(activity)[ViewCheckInShareViewModel::class.java]
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        // Two round trips between c1 and c0 check that revisiting a check-in leaves its field list
        // unchanged.
        repeat(2) {
            pager.setCurrentItem(1, false)
            until { model.currentCheckIn.value?.uuid == "c0" }
            pager.setCurrentItem(0, false)
            until { model.currentCheckIn.value?.uuid == "c1" }
        }
        val fields = model.clientsCheckIns.value!![0].fields!!
        // c1 ends with its Weight answer and two unlabeled rows. The last of these is the title
        // row, whose value starts with the check-in name and day joined by "|".
        assertEquals(listOf("Weight", null, null), fields.map { it.label })
        assertTrue(fields.last().getStringValue()!!.startsWith("Week 1|Thursday|"))
    }

    @Test
    fun aCheckInOpenedFromChatShowsItsFetchedTitleAndEditButton() {
        session.signIn(client)
        // A bare AppCompatActivity hosts the page alone, as when it is opened from chat with only
        // CheckInReplyParams holding uuid c1.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = ViewCheckInFragment().apply {
            arguments = Bundle().apply { putParcelable(ChatConstants.MESSAGE_LIST_VIEW_CHECK_IN_PARAMS, CheckInReplyParams("c1")) }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // The page fetches c1 by uuid itself. Its can_edit value leaves headerRight, the edit
        // button, visible.
        until { "72.5 kg" in texts(page.view) }
        assertTrue("Week 1" in texts(page.view))
        assertEquals(android.view.View.VISIBLE, page.binding!!.headerView.headerRight.visibility)
    }
}

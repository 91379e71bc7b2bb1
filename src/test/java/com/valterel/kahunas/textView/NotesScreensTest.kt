/*
 * Runs the coach's notes flow on a MenuActivity under Robolectric against the session's server.
 * openNotes signs a coach in, stores the client and navigates to textViewFragment with the notes
 * as HTML text. edit picks the menu's first item to reach editTextFragment, optionally replaces
 * the text, presses Save and waits for the alert that answers. The tests check the rendered link,
 * the text the server stores, where confirming leads and that an empty note is refused.
 */
package com.valterel.kahunas.textView

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.menu.ui.MenuActivity
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.uiUtils.Section
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class NotesScreensTest {
    @get:Rule
    val session = ApiSession()

    /**
     * This JSON is both the server's record and the "user" argument; coach_notes is what the
     * server holds before any save.
     */
    private val client = """{"uuid": "client-1", "company": "User", "coach_uuid": "coach-1", "coach_notes": "Old notes"}"""

    /**
     * Runs the main looper's pending tasks without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The alert opened after previous, once the server answered. */
    private fun alertAfter(previous: Dialog?): AlertDialog {
        val deadline = System.currentTimeMillis() + 30_000
        // The server answers on another thread, so the looper is run every 5 ms until a dialog
        // other than previous is the latest, for at most 30 s.
        while (ShadowDialog.getLatestDialog() === previous) {
            check(System.currentTimeMillis() < deadline) { "no alert within 30 s" }
            idle()
            Thread.sleep(5)
        }
        // The new dialog is taken to be an AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * android.R.id.message is the alert's message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The menu host, on whose graph the coach opens a client's notes as the client view does. */
    private fun openNotes(text: String?): Pair<MenuActivity, NavController> {
        session.signIn("""{"uuid": "coach-1", "user_token": "token-c", "company": "Coach"}""")
        session.server.put("users", client)
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // These arguments match what the client view passes: the text, the section's title, the
        // type Notes and the client's JSON.
        nav.navigate(R.id.textViewFragment, bundleOf("text" to text, "title" to Section.Notes.title, "type" to Section.Notes, "user" to client))
        idle()
        return activity to nav
    }

    /** Edit from the viewer's menu (to newText, when given), then Save; returns the alert that answers. */
    private fun edit(activity: MenuActivity, nav: NavController, newText: String?): AlertDialog {
        activity.findViewById<View>(R.id.menu_button).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with item 0, the edit option.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        idle()
        assertEquals(R.id.editTextFragment, nav.currentDestination?.id)
        assertEquals("Edit Notes", activity.findViewById<TextView>(R.id.title_text_view).text.toString())
        newText?.let { activity.findViewById<EditText>(R.id.edit_text).setText(it) }
        // The dialog is captured before Save so that alertAfter can tell the answer apart from any
        // earlier alert.
        val previous = ShadowDialog.getLatestDialog()
        activity.findViewById<TextView>(R.id.save_button).performClick()
        return alertAfter(previous)
    }

    @Test
    fun aCoachEditsNotesAndTheViewerShowsTheSavedText() {
        val (activity, nav) = openNotes("See <a href=\"https://plans.example/week1\">week 1</a>")
        val content = activity.findViewById<TextView>(R.id.content_text_view)
        // The HTML is rendered, so the tag is gone and only "See week 1" shows.
        assertEquals("See week 1", content.text.toString())
        // The note must hold exactly one ClickableSpan, and clicking it starts an activity whose
        // data is the href.
        val link = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java).single()
        link.onClick(content)
        assertEquals("https://plans.example/week1", shadowOf(activity).nextStartedActivity.data.toString())

        val saved = edit(activity, nav, "Eat greens\ndaily")
        assertEquals("Saved successfully", saved.message())
        // The server stores the edited text as plain text, newline included.
        assertEquals("Eat greens\ndaily", session.server.all("users").single { it.get("uuid").asString == "client-1" }.get("coach_notes").asString)
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the success alert leads back to menuFragment, past the viewer.
        assertEquals(R.id.menuFragment, nav.currentDestination?.id)

        // the coach opens the notes again, with the client as the server has it now
        val notes = session.call { ApiClient.client("client-1", it) }.response!!.data!!.asJsonObject.get("coach_notes").asString
        nav.navigate(R.id.textViewFragment, bundleOf("text" to notes, "title" to Section.Notes.title, "type" to Section.Notes, "user" to client))
        idle()
        assertEquals("Eat greens\ndaily", activity.findViewById<TextView>(R.id.content_text_view).text.toString())
    }

    @Test
    fun notesSavedUnchangedKeepTheirLinks() {
        val html = "See <a href=\"https://plans.example/week1\">week 1</a>\ndaily"
        val (activity, nav) = openNotes(html)
        // A null newText saves the editor's text untouched, and the stored value must equal the
        // original HTML, anchor and newline included.
        assertEquals("Saved successfully", edit(activity, nav, null).message())
        assertEquals(html, session.server.all("users").single { it.get("uuid").asString == "client-1" }.get("coach_notes").asString)
    }

    @Test
    fun anEmptyNoteShowsTheServersErrorAndStaysInTheEditor() {
        val (activity, nav) = openNotes("Old notes")
        // Saving empty text shows the server's validation message, and the editor stays open.
        assertEquals("The notes field is required.", edit(activity, nav, "").message())
        assertEquals(R.id.editTextFragment, nav.currentDestination?.id)
        // The failed save leaves the server's notes as they were.
        assertEquals("Old notes", session.server.all("users").single { it.get("uuid").asString == "client-1" }.get("coach_notes").asString)
    }
}

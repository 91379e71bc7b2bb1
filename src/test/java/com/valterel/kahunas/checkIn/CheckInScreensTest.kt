/*
 * Opens check-in screens inside MenuHostActivity at a chosen navigation destination, with the
 * client passed as the "user" extra. The tests then check what the records seeded on the fake
 * server make those screens show. The client list, the progress-photo grid and the Q&A form viewer
 * are each reached through the same open helper. The daily habits test instead launches
 * DailyHabitActivity with no extras and reads the user it hands to its start destination.
 */
package com.valterel.kahunas.checkIn

import android.content.Intent
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.checkIn.viewDailyCheckIns.habits.DailyHabitActivity
import com.valterel.kahunas.supportingFiles.checkIn.PhotoCompareDialog
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.MenuHostActivity
import com.valterel.kahunas.testing.texts
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.testing.withText
import com.valterel.kahunas.uiUtils.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CheckInScreensTest {
    @get:Rule
    val session = ApiSession()

    /**
     * The same JSON is used to sign in and as the "user" extra, so the screens query the signed-in
     * client's own uuid.
     */
    private val client = """{"uuid":"client-1","user_token":"t-client","company":"User","fullName":"Ann"}"""

    @Before
    fun setUp() {
        session.signIn(client)
    }

    /**
     * "start" picks the first destination. Extras are applied last, so a test can add arguments or
     * override these two.
     */
    private fun open(destination: Int, extras: Intent.() -> Unit = {}): MenuHostActivity {
        val intent = Intent(session.app, MenuHostActivity::class.java).putExtra("start", destination).putExtra("user", client).apply(extras)
        return Robolectric.buildActivity(MenuHostActivity::class.java, intent).setup().get()
    }

    @Test
    fun theListShowsTheClientsCheckInsNewestFirst() {
        session.server.put("check_ins", """{"uuid":"c1","user_uuid":"client-1","checkin_name":"Week 1","date_utc":1767225600}""")
        // c2 has a later date_utc and is marked completed. c3 belongs to another client and is
        // left out, which is why the list settles at two rows.
        session.server.put("check_ins", """{"uuid":"c2","user_uuid":"client-1","checkin_name":"Week 2","date_utc":1767830400,"is_completed":"1"}""")
        session.server.put("check_ins", """{"uuid":"c3","user_uuid":"client-2","checkin_name":"Not hers","date_utc":1767830400}""")
        val activity = open(R.id.clientCheckInsFragment)
        val list = activity.findViewById<RecyclerView>(R.id.check_ins_recycler_view)
        until { list.childCount == 2 }
        val shown = texts(list)
        assertTrue(shown.indexOf("Week 2") < shown.indexOf("Week 1"))
        // Only c2's row shows the completed label, so the label appears exactly once.
        assertEquals(1, shown.count { it == activity.getString(R.string.completed) })
        assertTrue("Not hers" !in shown)
    }

    @Test
    fun twoPickedProgressPhotosAreComparedSideBySide() {
        // One dated group with two photos gives three grid children: the date header, then each
        // photo.
        session.server.put("progress_photos", """{"user_uuid":"client-1","date":"1 Jan 2026","photos":["http://127.0.0.1/media/a.jpg","http://127.0.0.1/media/b.jpg"]}""")
        val activity = open(R.id.viewDailyCheckInsFragment)
        val grid = activity.findViewById<RecyclerView>(R.id.photos_recycler_view)
        until { grid.childCount == 3 }
        assertEquals("1 Jan 2026", texts(grid.getChildAt(0)).single())

        // Compare mode must be on before photo taps count as picks. The second pick opens
        // PhotoCompareDialog.
        withText(activity.window.decorView, activity.getString(R.string.check_in_compare))!!.performClick()
        until { withText(activity.window.decorView, activity.getString(R.string.check_in_comparing)) != null }
        grid.getChildAt(1).performClick()
        grid.getChildAt(2).performClick()
        until { ShadowDialog.getLatestDialog() is PhotoCompareDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aQnAFormShowsItsQuestions() {
        session.server.put("forms", """{"uuid":"qna-1","kind":"qna","title":"Initial Q&A","fieldsDescription":[
            {"label":"Your goal?","type":"text","required":true},{"label":"Training days","type":"radio","option":["3","4"]}]}""")
        val activity = open(R.id.viewCheckInFormFragment) {
            putExtra("checkInForm", """{"uuid":"qna-1"}""")
            // Section.QnA is passed along with a form reference that holds only a uuid; the title
            // and questions are then expected to come from the seeded qna-1 form.
            putExtra("plansSection", Section.QnA)
        }
        until { withText(activity.window.decorView, "Initial Q&A") != null }
        val shown = texts(activity.window.decorView)
        assertTrue("Your goal? *" in shown)
        // A radio question is summarised as its type followed by its options joined with " / ".
        assertTrue("radio · 3 / 4" in shown)
    }

    @Test
    fun theDailyHabitsOpenWithTheSignedInUser() {
        // No "user" extra is given, so the uuid asserted below has to come from the signed-in
        // session.
        val activity = Robolectric.buildActivity(DailyHabitActivity::class.java).setup().get()
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.viewDailyHabitFragment, navController.currentDestination?.id)
        assertTrue(navController.currentBackStackEntry!!.arguments!!.getString("user")!!.contains("\"uuid\":\"client-1\""))
    }
}

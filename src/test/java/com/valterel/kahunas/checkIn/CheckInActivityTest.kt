/*
 * Drives CheckInActivity end to end against the fake server held by the ApiSession rule. setUp
 * signs in a client whose profile points at one weekly form and one daily form, then seeds both
 * forms and a video library. Each test launches the activity, fills fields it finds by their label
 * tags, and submits through the header button. Assertions read back what the server stored in
 * check_ins, daily_check_ins, progress_photos and the uploaded-video collection, and what
 * DataManager keeps as a draft. Those draft keys are state shared between launches within one
 * test.
 */
package com.valterel.kahunas.checkIn

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.checkIn.dailyCheckIn.FillDailyCheckInViewModel
import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel
import com.valterel.kahunas.data.moduleDeps.checkInModules
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.MenuHostActivity
import com.valterel.kahunas.testing.texts
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.testing.withText
import java.io.File
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class CheckInActivityTest {
    @get:Rule
    val session = ApiSession()

    @Before
    fun setUp() {
        // Modules are loaded before signIn and before any launch, so the activity resolves its
        // view models and network client from them when it is created.
        loadKoinModules(listOf(networkModule, checkInModules))
        // check_in_form_id and daily_check_in_form_id must equal the uuids of the two forms seeded
        // below. checkinName is the value the weekly test expects back as checkin_name.
        session.signIn("""{"uuid":"client-1","user_token":"t-client","company":"User","fullName":"Ann","check_in_form_id":"form-1","checkinName":"Weekly check-in","daily_check_in_form_id":"daily-1"}""")
        // Weight is the weekly form's only required field, and Mood is a radio whose "Good" option
        // the tests tap. The tests reach the file and video fields through their "Add photo" and
        // "Add video" buttons. video_library_id and video_library_key pair with the library seeded
        // further down.
        session.server.put("forms", """{"uuid":"form-1","kind":"check-in","title":"Weekly check-in","video_library_id":"lib-1","video_library_key":"key-1",
            "fieldsDescription":[{"label":"Weight","type":"number","unit":"kg","required":true},{"label":"Mood","type":"radio","option":["Good","Bad"]},
            {"label":"Progress photos","type":"file"},{"label":"Training video","type":"video"}]}""")
        // In the daily form, Sleep is the required number field that the daily tests validate and
        // fill, and Progress photo is its attachable file.
        session.server.put("forms", """{"uuid":"daily-1","kind":"daily-check-in","title":"Daily check-in",
            "fieldsDescription":[{"label":"Sleep","type":"number","unit":"h","required":true},{"label":"Progress photo","type":"file"}]}""")
        // The library's id and api_key equal the weekly form's video_library_id and
        // video_library_key.
        session.server.put("video_libraries", """{"id":"lib-1","api_key":"key-1"}""")
    }

    /**
     * The caller's extras are applied to the Intent before the build. setup() runs create, start
     * and resume, so the returned activity is already resumed.
     */
    private fun launch(extras: Intent.() -> Unit = {}): CheckInActivity =
        Robolectric.buildActivity(CheckInActivity::class.java, Intent(session.app, CheckInActivity::class.java).apply(extras)).setup().get()

    /**
     * Each input is found by a view tag equal to its field label. A null result means the form has
     * not rendered yet, and the tests poll for that before typing.
     */
    private fun weight(activity: Activity): EditText? = activity.window.decorView.findViewWithTag("Weight")

    private fun sleep(activity: Activity): EditText? = activity.window.decorView.findViewWithTag("Sleep")

    /**
     * The two extras select the daily flow and the day it is filled for. That date string is later
     * seen as a navigation argument and as the sent date_utc.
     */
    private fun launchDaily() = launch { putExtra("isDailyCheckIn", true); putExtra("dailyCheckInSelectedDate", "2026-05-01") }

    /**
     * The !! makes a missing button fail the test at the tap itself rather than later.
     */
    private fun tap(activity: Activity, text: String) = withText(activity.window.decorView, text)!!.performClick()

    /**
     * The header's next button is the submit action for both the weekly and the daily flow.
     */
    private fun submit(activity: Activity) = activity.findViewById<android.view.View>(R.id.header_next_btn).performClick()

    /**
     * Simulates the picker round trip. Tapping the button starts an activity for result, and that
     * same request intent is answered with RESULT_OK and a file Uri as data, so the screen
     * receives the file as if the user had picked it.
     */
    private fun attach(activity: Activity, button: String, file: File) {
        tap(activity, button)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The cast fails the test if the latest dialog is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aWeeklyCheckInIsFilledAndSentWithItsPhotoAndUploadedVideo() {
        val activity = launch()
        // The form arrives from the fake server asynchronously, so the test waits for the Weight
        // field before typing.
        until { weight(activity) != null }
        weight(activity)!!.setText("72.5")
        tap(activity, "Good")
        // Both files live in the app's filesDir so their Uris point at readable files. The
        // 2048-byte video size is checked against the upload further down.
        val photo = File(session.app.filesDir, "front.jpg").apply { writeBytes(ByteArray(300)) }
        val video = File(session.app.filesDir, "squat.mp4").apply { writeBytes(ByteArray(2048)) }
        attach(activity, "Add photo", photo)
        attach(activity, "Add video", video)
        // Waiting for the video's file name to appear makes sure the attachment is in place before
        // submitting.
        until { withText(activity.window.decorView, "squat.mp4") != null }
        submit(activity)

        // Sending completes asynchronously, so the test polls the check_ins collection instead of
        // asserting right after the click.
        until { session.server.all("check_ins").isNotEmpty() }
        val sent = session.server.all("check_ins").single()
        // Answers are keyed by label so the assertions do not depend on field order.
        val answers = sent.getAsJsonArray("fields").associate { it.asJsonObject["label"].asString to it.asJsonObject["value"] }
        assertEquals("72.5", answers["Weight"]!!.asString)
        assertEquals("Good", answers["Mood"]!!.asString)
        assertEquals("Weekly check-in", sent["checkin_name"].asString)
        // The photo is sent as a reference ending in the file's name, and one progress_photos
        // record is created for it.
        assertTrue(sent.getAsJsonArray("photos").single().asString.endsWith("/front.jpg"))
        val uploaded = session.server.all("bunny_videos").single()
        // The check-in refers to the video by the guid the upload collection recorded, and the
        // recorded size shows all 2048 bytes were uploaded.
        assertEquals(uploaded["guid"], sent.getAsJsonArray("videos").single())
        assertEquals(2048L, uploaded["size"].asLong)
        assertEquals(1, session.server.all("progress_photos").size)
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(activity.getString(R.string.check_in_submitted), latestAlert().findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString())
        // A successful send leaves no weekly draft under currentDataKey.
        assertNull(DataManager.shared.getSavedString(FillCheckInViewModel.currentDataKey))
    }

    @Test
    fun anEmptyRequiredFieldShowsItsErrorAndACheckInWithoutMediaIsStillSentForTheMissedDate() {
        // The extra is a seconds timestamp for a missed week. It comes back unchanged as the sent
        // date_utc.
        val activity = launch { putExtra("weeklyCheckInMissedDate", 1_767_225_600L) }
        until { weight(activity) != null }
        // Submitting with Weight empty stops at validation. The field shows the required error and
        // no check-in request reaches the server.
        submit(activity)
        assertEquals(activity.getString(R.string.field_is_required), weight(activity)!!.error?.toString())
        assertTrue(session.server.requests.none { it.path == "check-ins" })

        // The second submit has only the required field filled and no media. It still sends, with
        // an empty videos array and nothing uploaded.
        weight(activity)!!.setText("80")
        submit(activity)
        until { session.server.all("check_ins").isNotEmpty() }
        val sent = session.server.all("check_ins").single()
        assertEquals(1_767_225_600L, sent["date_utc"].asLong)
        assertEquals(0, sent.getAsJsonArray("videos").size())
        assertTrue(session.server.all("bunny_videos").isEmpty())
    }

    @Test
    fun backSavesTheDraftForLaterOrDeletesIt() {
        // All three launches share DataManager, so what the first saves is what the second and
        // third read.
        val first = launch()
        until { weight(first) != null }
        weight(first)!!.setText("81")
        // Back asks about the draft. The positive button keeps it and finishes the activity, so
        // the second launch restores "81".
        first.onBackPressedDispatcher.onBackPressed()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { first.isFinishing }

        val second = launch()
        until { weight(second) != null }
        assertEquals("81", weight(second)!!.text.toString())
        second.onBackPressedDispatcher.onBackPressed()
        // The negative button discards the draft, so the third launch starts with an empty Weight
        // field.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        until { second.isFinishing }

        val third = launch()
        until { weight(third) != null }
        assertEquals("", weight(third)!!.text.toString())
    }

    @Test
    fun theDailyFlowShowsTheDailyFormAndDeleteDropsItsDraftAndUnsyncedFlag() {
        // A stale sync-failure flag is set first, so the test can show that deleting the daily
        // draft clears it too.
        DataManager.shared.saveBoolean(true, FillCheckInViewModel.unableToSycnh)
        val activity = launchDaily()
        // With the daily extras, the nav host starts at the daily fill destination and passes the
        // selected date as its argument.
        val navController = activity.supportFragmentManager.findFragmentById(R.id.checkin_nav_host)
            .let { (it as NavHostFragment).navController }
        assertEquals(R.id.fillDailyCheckInFragment, navController.currentDestination?.id)
        assertEquals("2026-05-01", navController.currentBackStackEntry?.arguments?.getString("dailyCheckInSelectedDate"))
        until { sleep(activity) != null }
        // A required field's label is shown with " *" appended.
        assertTrue(withText(activity.window.decorView, "Sleep *") != null)
        sleep(activity)!!.setText("6")
        // Typing writes the daily draft to DataManager at once, before any back press, under
        // currentDailyDataKey.
        assertTrue(DataManager.shared.getSavedString(FillDailyCheckInViewModel.currentDailyDataKey)!!.contains("\"6\""))

        activity.onBackPressedDispatcher.onBackPressed()
        // The negative button deletes: both the daily draft and the unableToSycnh flag are
        // removed.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        until { activity.isFinishing }
        assertTrue(!DataManager.shared.prefsContainsString(FillCheckInViewModel.unableToSycnh))
        assertNull(DataManager.shared.getSavedString(FillDailyCheckInViewModel.currentDailyDataKey))
    }

    @Test
    fun aDailyCheckInNeedsItsRequiredFieldThenIsSentForItsDayAndShowsInTheDailyList() {
        val activity = launchDaily()
        until { sleep(activity) != null }
        submit(activity)
        // Validation works as in the weekly flow: an empty Sleep blocks the send and no request is
        // made.
        assertEquals(activity.getString(R.string.field_is_required), sleep(activity)!!.error?.toString())
        assertTrue(session.server.requests.none { it.path == "check-ins" })

        sleep(activity)!!.setText("7.5")
        attach(activity, "Add photo", File(session.app.filesDir, "day.jpg").apply { writeBytes(ByteArray(300)) })
        submit(activity)
        until { session.server.all("daily_check_ins").isNotEmpty() }
        val sent = session.server.all("daily_check_ins").single()
        assertEquals("7.5", sent.getAsJsonArray("fields")[0].asJsonObject["value"].asString)
        // date_utc is the selected day at midnight in the default time zone, expressed in seconds.
        assertEquals(DateTime(2026, 5, 1, 0, 0).millis / 1000, sent["date_utc"].asLong)
        // Daily check-ins go to their own collection, and nothing is added to check_ins.
        assertTrue(session.server.all("check_ins").isEmpty())
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Confirming the success alert finishes the activity, and by then the daily draft is gone.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { activity.isFinishing }
        assertNull(DataManager.shared.getSavedString(FillDailyCheckInViewModel.currentDailyDataKey))

        // The daily list is opened in a separate host activity for the same client uuid, so it
        // reads the records just sent.
        val list = Robolectric.buildActivity(MenuHostActivity::class.java, Intent(session.app, MenuHostActivity::class.java)
            .putExtra("start", R.id.viewDailyCheckInsFragment).putExtra("user", """{"uuid":"client-1"}""")).setup().get()
        val grid = list.findViewById<RecyclerView>(R.id.photos_recycler_view)
        // Two children means the date header plus the one attached photo. The header shows the
        // date the server stored on the progress_photos record.
        until { grid.childCount == 2 }
        assertEquals(session.server.all("progress_photos").single()["date"].asString, texts(grid.getChildAt(0)).single())
    }
}

/*
 * Drives the workout logging flow under Robolectric: a signed-in client opens LogWorkoutActivity
 * with a plan and a day passed as JSON strings, and the tests act on the real views and navigation
 * fragments. Helpers find the shown fragment through the NavHostFragment and find the exercise
 * rows by id. The main looper is idled after each step that posts work. Saved logs are read back
 * from the session's server, and the stopwatch service is tested on its own through its tick
 * broadcasts and static accessors.
 */
package com.valterel.kahunas.logWorkout

import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchServiceUtils
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.workout.newFrags.completeWorkout.CompleteWorkoutFragmentNew
import com.valterel.kahunas.workout.newFrags.exerciseActions.reorderExercises.ReorderExercisesFragmentNew
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutFragmentNew
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogWorkoutScreensTest {
    @get:Rule
    val session = ApiSession()

    private val plan = """{"uuid":"p1","title":"Strength","type":{"id":1}}"""
    /**
     * Squat brings two sets of 5 reps at 60 and Lunge brings no sets, so the screen gives Lunge a
     * set that the tests leave unchecked.
     */
    private val day = """{"uuid":"d1","title":"Legs","exercise_list":{"workout":[
        {"list":[{"uuid":"e1","title":"Squat","sets":[{"reps":"5","weight":"60"},{"reps":"5","weight":"60"}]}]},
        {"list":[{"uuid":"e2","title":"Lunge"}]}]}}"""

    @Before
    fun setUp() {
        session.signIn("""{"uuid":"client-1","user_token":"t-client","company":"User"}""")
    }

    /** The log screen as the plan screen's log button opens it. */
    private fun startWorkout(): ActivityController<LogWorkoutActivity> {
        // Inputs travel as a nested bundle under argument_key, with the target as a separate
        // extra; setup drives the activity to resumed, and the idle lets the start navigation
        // settle.
        val intent = Intent(session.app, LogWorkoutActivity::class.java).putExtra("workoutNavigateTo", "navigateToLogWorkout")
            .putExtra("argument_key", bundleOf("logsimplepplan" to true, "currentWorkoutPlan" to plan, "currentWorkoutDay" to day))
        return Robolectric.buildActivity(LogWorkoutActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The host's primary navigation fragment is the destination being shown, so a type check on it
     * tells where navigation ended.
     */
    private fun current(controller: ActivityController<LogWorkoutActivity>): Fragment? =
        (controller.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    private fun rows(controller: ActivityController<LogWorkoutActivity>): LinearLayout =
        controller.get().findViewById(R.id.exercisesContainer)

    @Test
    fun twoLoggedSetsAreCompletedAndSavedWithRatingAndDuration() {
        val controller = startWorkout()
        assertTrue(current(controller) is LogWorkoutFragmentNew)
        val list = rows(controller)
        // Squat title, its two sets, Lunge title and the default set it was given.
        assertEquals(5, list.childCount)
        // Rows 1 and 2 are the Squat sets, and each holds reps, weight and a completion checkbox
        // as its first three children.
        listOf(1 to "8", 2 to "6").forEach { (index, reps) ->
            val row = list.getChildAt(index) as LinearLayout
            (row.getChildAt(0) as EditText).setText(reps)
            (row.getChildAt(1) as EditText).setText("70")
            (row.getChildAt(2) as CheckBox).performClick()
        }
        // The workout has been timed for 42 minutes.
        DataManager.shared.saveLogWorkOutOnSaveTimerValue((System.currentTimeMillis() - 42 * 60_000L).toString())
        controller.get().findViewById<android.view.View>(R.id.finishWorkoutBtn).performClick()
        idle()
        // The test expects slider progress 4 to be saved as difficulty level 3.
        val complete = current(controller) as CompleteWorkoutFragmentNew
        complete.requireView().findViewById<IndicatorSeekBar>(R.id.workout_difficulty_emoji_slider).setProgress(4f)
        complete.requireView().findViewById<android.view.View>(R.id.complete_workout_finish).performClick()
        // The log reaches the server only after a delay, so the loop idles and sleeps 5 ms at a
        // time for up to 30 seconds; on timeout it fails and lists each recorded request's method
        // and path.
        val deadline = System.currentTimeMillis() + 30_000
        while (session.server.all("logs").isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "not saved " + session.server.requests.map { it.method + " " + it.path } }
            idle(); Thread.sleep(5)
        }
        val log = session.server.all("logs").single()
        // A timer start 42 × 60,000 ms before now yields a total time of 42 minutes, and only
        // checked sets are expected in the exercise list, so Lunge is absent.
        assertEquals("42", log.get("total_time").asString)
        assertEquals("3", log.get("difficulty_level").asString)
        assertEquals("d1", log.get("workout_uuid").asString)
        val logged = log.get("exercise_list").toString()
        assertTrue(logged, logged.contains("\"reps\":\"8\"") && logged.contains("\"reps\":\"6\"") && !logged.contains("Lunge"))
    }

    @Test
    fun aSaveAnsweredAfterTheScreenIsGoneIsLeftAlone() {
        val controller = startWorkout()
        DataManager.shared.saveLogWorkOutOnSaveTimerValue((System.currentTimeMillis() - 42 * 60_000L).toString())
        controller.get().findViewById<android.view.View>(R.id.finishWorkoutBtn).performClick()
        idle()
        (current(controller) as CompleteWorkoutFragmentNew).requireView().findViewById<android.view.View>(R.id.complete_workout_finish).performClick()
        // The activity is destroyed before the server has the log; fifty idles of 10 ms give a
        // late answer about half a second, after which no dialog may be showing.
        controller.pause().stop().destroy()
        until { session.server.all("logs").isNotEmpty() }
        repeat(50) { idle(); Thread.sleep(10) }
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    @Test
    fun leavingMidWorkoutAsksFirst() {
        val controller = startWorkout()
        // A back press only opens a confirmation, and the activity finishes once the dialog's
        // positive button is tapped.
        controller.get().onBackPressedDispatcher.onBackPressed()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(!controller.get().isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun timerServiceCountsAndStops() {
        val service = Robolectric.buildService(StopwatchService::class.java, Intent()).create().startCommand(0, 1).get()
        val ticks = ArrayList<Long>()
        androidx.core.content.ContextCompat.registerReceiver(session.app, object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: Intent?) {
                // The default of -1 marks a tick without the extra, so all values being
                // non-negative also proves that each tick carried it.
                ticks.add(intent!!.getLongExtra(StopwatchService.EXTRA_ELAPSED, -1))
            }
        }, android.content.IntentFilter(StopwatchService.ACTION_TICK), androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED)
        assertTrue(StopwatchService.startedAt() > 0)
        // This advances the main looper's clock by two seconds and runs whatever falls due, which
        // gives the service time to tick.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(ticks.isNotEmpty() && ticks.all { it >= 0 })
        StopwatchServiceUtils(session.app).stopTimerService()
        // Robolectric does not carry the stop request into the service's lifecycle, so onDestroy
        // is called directly before the elapsed time must read 0.
        service.onDestroy()
        assertEquals(0L, StopwatchService.elapsedMillis())
    }

    @Test
    fun reorderIsSavedInTheNewOrder() {
        val controller = startWorkout()
        controller.get().findViewById<android.view.View>(R.id.reorderBtn).performClick()
        idle()
        val reorder = current(controller) as ReorderExercisesFragmentNew
        // The reorder root's first child lists one TextView per exercise; tapping the second row
        // and then Save is expected to leave Lunge first on the log screen.
        val rowsView = (reorder.requireView() as LinearLayout).getChildAt(0) as LinearLayout
        (rowsView.getChildAt(1) as TextView).performClick()
        reorder.requireView().findViewById<android.view.View>(R.id.save_button).performClick()
        idle()
        assertTrue(current(controller) is LogWorkoutFragmentNew)
        assertEquals("Lunge", ((rows(controller).getChildAt(0)) as TextView).text.toString())
    }
}

/*
 * Drives the add-exercise and reorder screens inside MenuHostActivity, starting on the no-plan
 * screen so each opened screen has a destination to pop back to, and also checks the rest
 * notification of the log-workout activity. The test server holds twelve videos: Squat 1 to 11 and
 * then Bench press. The first page shows ten, and scrolling to the end appends the rest. A picked
 * or reordered result comes back through the back-stack entry shown after the pop, in its
 * SavedStateHandle. StopwatchService.restEndsAt is shared static state, so the last test resets it
 * in finally.
 */
package com.valterel.kahunas.logWorkout

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOExercise
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.MenuHostActivity
import com.valterel.kahunas.testing.texts
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.testing.withText
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The old add-exercise and reorder screens, opened from a screen before them in the app's menu graph. */
@RunWith(RobolectricTestRunner::class)
class ExerciseActionsTest {
    @get:Rule
    val session = ApiSession()

    private lateinit var activity: MenuHostActivity
    private val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    @Before
    fun setUp() {
        session.signIn("""{"uuid":"client-1","user_token":"t-client","company":"User"}""")
        (1..12).forEach { session.server.put("videos", """{"id":"v$it","title":"${if (it == 12) "Bench press" else "Squat $it"}"}""") }
        val intent = Intent(session.app, MenuHostActivity::class.java).putExtra("start", R.id.noPLanAddedFragment)
        activity = Robolectric.buildActivity(MenuHostActivity::class.java, intent).setup().get()
        idle()
    }

    /**
     * Each idle advances the looper clock by 50 ms, so short posted delays run too.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Navigates with the args bundled, then returns the nav host view, in which the screen's own
     * views are looked up.
     */
    private fun open(destination: Int, vararg args: Pair<String, Any?>): View {
        nav.navigate(destination, bundleOf(*args))
        idle()
        return activity.findViewById(R.id.nav_host_fragment)
    }

    private fun rows(screen: View) = texts(screen.findViewById<RecyclerView>(R.id.items_recycler))

    /**
     * Results are stored as JSON strings under a key on the entry now shown, which is the no-plan
     * screen once the picker has popped.
     */
    private fun result(key: String) = JsonParser.parseString(nav.currentBackStackEntry!!.savedStateHandle.get<String>(key)).asJsonObject

    @Test
    fun searchShowsTheLibraryAndPagingAppends() {
        val screen = open(R.id.addExerciseFragment)
        // until keeps running the looper until the condition holds, because server answers arrive
        // on other threads.
        until { rows(screen).size == 10 }
        assertEquals("Squat 1", rows(screen).first())
        val scroll = screen.findViewById<NestedScrollView>(R.id.scroll_view)
        // Scrolling to the bottom of the content loads the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight)
        until { rows(screen).size == 12 }
        assertEquals(listOf("Squat 1", "Bench press"), rows(screen).let { listOf(it.first(), it.last()) })
        screen.findViewById<android.widget.EditText>(R.id.search_text_field).setText("bench")
        until { rows(screen) == listOf("Bench press") }
        val searched = session.server.requests.last { it.path.endsWith("videos") }
        // A search restarts paging at page 1 and sends the typed text as the search query.
        assertEquals(listOf("1", "bench"), listOf(searched.queryValues("page").single(), searched.queryValues("search").single()))
        // Clearing the search brings back the first ten unfiltered rows.
        screen.findViewById<View>(R.id.clear_button).performClick()
        until { rows(screen).size == 10 }
    }

    @Test
    fun pickingAnExerciseHandsItBackAndGoesUp() {
        var screen = open(R.id.addExerciseFragment, "topPosition" to 1, "destination" to 3)
        // The click goes to the parent of the matching text, which is the row itself.
        until { rows(screen).isNotEmpty() }
        (withText(screen, "Squat 2")!!.parent as View).performClick()
        idle()
        assertEquals(R.id.noPLanAddedFragment, nav.currentDestination?.id)
        result("RESULT_FROM_ADD_EXERCISE").let {
            // The add result carries the exercise together with the topPosition and destination
            // passed in, and no position.
            assertEquals(listOf("Squat 2", "1", "3"), listOf(it["exercise"].asJsonObject["title"].asString, it["topPosition"].asString, it["destination"].asString))
            assertEquals(null, it["position"])
        }
        // With the swap action, the result is stored under RESULT_FROM_SWAP_EXERCISE and carries
        // the position passed in.
        screen = open(R.id.addExerciseFragment, "action" to "RESULT_FROM_SWAP_EXERCISE", "topPosition" to 0, "position" to 2)
        until { rows(screen).isNotEmpty() }
        (withText(screen, "Squat 3")!!.parent as View).performClick()
        idle()
        assertEquals(R.id.noPLanAddedFragment, nav.currentDestination?.id)
        assertEquals("2", result("RESULT_FROM_SWAP_EXERCISE")["position"].asString)
    }

    @Test
    fun reorderSaveLeavesTheNewOrder() {
        val workout = """{"title":"Legs","exercises_list":[{"title":"Squat"},{"title":"Lunge"},{"title":"Calf raise"}]}"""
        val screen = open(R.id.reorderExercisesFragment, "currentWorkout" to workout, "destination" to 4)
        val recycler = screen.findViewById<RecyclerView>(R.id.exercises_recycler)
        assertEquals(listOf("Squat", "Lunge", "Calf raise"), texts(recycler))
        // one step of a drag: the first row moves onto the second
        val helper = recycler.getItemDecorationAt(0) as ItemTouchHelper
        // ItemTouchHelper keeps its callback in the private field mCallback, which is read by
        // reflection so onMove can be called directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onMove(recycler, recycler.findViewHolderForAdapterPosition(0)!!, recycler.findViewHolderForAdapterPosition(1)!!)
        screen.findViewById<View>(R.id.save_button).performClick()
        idle()
        assertEquals(R.id.noPLanAddedFragment, nav.currentDestination?.id)
        @Suppress("UNCHECKED_CAST")
        val saved = nav.currentBackStackEntry!!.savedStateHandle.get<Pair<ArrayList<KIOExercise>, Int>>("RESULT_FROM_REORDER_EXERCISES")!!
        // Squat and Lunge have swapped places, and the destination 4 passed in comes back as the
        // pair's second value.
        assertEquals(listOf("Lunge", "Squat", "Calf raise") to 4, saved.first.map { it.title } to saved.second)
    }

    @Test
    fun leavingMidRestPostsTheRestNotificationWhenTheRestEnds() {
        val day = """{"uuid":"d1","title":"Legs","exercise_list":{"workout":[{"list":[{"uuid":"e1","title":"Squat"}]}]}}"""
        val intent = Intent(session.app, LogWorkoutActivity::class.java).putExtra("workoutNavigateTo", "navigateToLogWorkout")
            .putExtra("argument_key", bundleOf("logsimplepplan" to true, "currentWorkoutPlan" to """{"uuid":"p1","title":"Strength"}""", "currentWorkoutDay" to day))
        val log = Robolectric.buildActivity(LogWorkoutActivity::class.java, intent).setup()
        idle()
        val notifications = shadowOf(session.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val alarms = shadowOf(session.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The timer start is saved as one minute ago and the rest is set to end 90 seconds from
        // now, so the pause below happens mid-rest.
        DataManager.shared.saveLogWorkOutOnSaveTimerValue((System.currentTimeMillis() - 60_000L).toString())
        StopwatchService.restEndsAt = System.currentTimeMillis() + 90_000L
        try {
            // Pausing posts no notification yet. Firing the scheduled alarm's PendingIntent then
            // posts the rest-over notification.
            log.pause()
            assertEquals(0, notifications.allNotifications.size)
            alarms.nextScheduledAlarm!!.operation!!.send()
            idle()
            assertEquals("Rest is over, next set", notifications.allNotifications.single().extras.getString("android.text"))
            // Resuming the activity clears the rest notification.
            log.resume()
            assertEquals(0, notifications.allNotifications.size)
        } finally {
            // restEndsAt is static, so it is reset even when an assertion fails, which keeps it
            // from carrying into later tests.
            StopwatchService.restEndsAt = 0L
        }
    }
}

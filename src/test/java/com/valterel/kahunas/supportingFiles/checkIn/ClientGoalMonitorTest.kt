/*
 * Checks how ClientGoalMonitor fills the goal countdown view from the goal date stored in
 * DataManager. Joda's clock is fixed a chosen distance before the goal day starts. monitorAt sets
 * that clock and runs updateGoalStatus, and slots reads the three value-and-unit pairs the view
 * shows.
 */
package com.valterel.kahunas.supportingFiles.checkIn

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.GoalTimerViewBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientGoalMonitorTest {
    private val goal = "2030-03-20"
    private lateinit var binding: GoalTimerViewBinding

    @Before
    fun setUp() {
        DataManager.shared.initialize(RuntimeEnvironment.getApplication())
        DataManager.shared.saveClientGoalCountdown(goal)
        binding = GoalTimerViewBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() {
        // The fixed clock and the stored goal are global, so both are put back after each test.
        org.joda.time.DateTimeUtils.setCurrentMillisSystem()
        DataManager.sharedPrefsUtil.removeAll()
    }

    /** Runs the monitor with the clock [millisBeforeGoal] before the goal day starts. */
    private fun monitorAt(millisBeforeGoal: Long): ClientGoalMonitor {
        val goalStart = DateTimeUtils.convertStrToDateTime(goal, "yyyy-MM-dd")
        org.joda.time.DateTimeUtils.setCurrentMillisFixed(goalStart.millis - millisBeforeGoal)
        return ClientGoalMonitor(binding, "Race day").also { it.updateGoalStatus() }
    }

    private fun slots() = listOf(binding.timerValue1Layout, binding.timerValue2Layout, binding.timerValue3Layout)
        .joinToString(" ") {
            it.root.findViewById<TextView>(R.id.goal_timer_item_time_text).text.toString() + " " +
                it.root.findViewById<TextView>(R.id.goal_timer_item_time_unit).text
        }

    private fun time(days: Long = 0, hours: Long = 0, minutes: Long = 0, seconds: Long = 0) =
        TimeUnit.DAYS.toMillis(days) + TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) +
            TimeUnit.SECONDS.toMillis(seconds)

    @Test
    fun aGoalDaysAwayShowsWeeksDaysHoursOrDaysHoursMinutes() {
        // 10 days 3 hours 20 minutes away is shown as 1 week, 3 days, 3 hours; the minutes are
        // dropped.
        monitorAt(time(days = 10, hours = 3, minutes = 20))
        assertEquals(View.VISIBLE, binding.root.visibility)
        assertEquals("Race day", binding.goalTimerTitle.text.toString())
        assertEquals("01 Week 03 Days 03 Hours", slots())

        monitorAt(time(days = 2, hours = 5, minutes = 30))
        // Under a week, the slots become days, hours and minutes: 2 days 5 hours 30 minutes.
        assertEquals("02 Days 05 Hours 30 Mins", slots())
    }

    @Test
    fun onTheLastDayTheCountdownTicksLiveAndHidesAtZero() {
        monitorAt(time(minutes = 2, seconds = 5))
        val looper = shadowOf(Looper.getMainLooper())
        // Under a day, the view shows hours, minutes and seconds and keeps ticking on the main
        // looper: 2 min 5 s, then 2 min 3 s after two looper seconds.
        looper.idle()
        assertEquals("0 Hours 2 Mins 5 Seconds", slots())
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("0 Hours 2 Mins 3 Seconds", slots())
        assertEquals(View.VISIBLE, binding.root.visibility)

        // 123 more seconds passes the 125 seconds that were left, so the view hides.
        looper.idleFor(Duration.ofSeconds(123))
        assertEquals(View.GONE, binding.root.visibility)
    }

    @Test
    fun noGoalOrAGoalDayAlreadyStartedHidesTheView() {
        // An empty goal hides the view, even with no title.
        DataManager.shared.saveClientGoalCountdown("")
        ClientGoalMonitor(binding, null).updateGoalStatus()
        assertEquals(View.GONE, binding.root.visibility)

        DataManager.shared.saveClientGoalCountdown(goal)
        // A negative offset puts the clock an hour past the start of the goal day.
        monitorAt(-time(hours = 1))
        assertEquals(View.GONE, binding.root.visibility)
    }
}

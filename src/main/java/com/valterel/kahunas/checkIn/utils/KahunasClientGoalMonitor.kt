/*
 * Shows a dashboard countdown to a client's goal date, taken as a "yyyy-MM-dd" string.
 * updateGoalStatus shows or hides the goal group and binds the text views, then
 * startUpdatingStatus splits the time left into weeks, days, hours, minutes and seconds. With a
 * day or more left it writes three static values. With less than a day left it runs a ticking
 * timer, which hides the group when it reaches zero. The timer lives in the shared GoalTimer.timer
 * holder, so each new start, and both stop methods, act on whatever timer was started last.
 */
package com.valterel.kahunas.checkIn.utils

import android.view.View
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.DashboardFragmentBinding
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.valterel.kahunas.supportingFiles.timerx.core.TimerBuilder
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.joda.time.Duration
import org.joda.time.Period

class KahunasClientGoalMonitor(private val goalTimerViewBinding: DashboardFragmentBinding) {

    /**
     * These are three value/unit slot pairs, filled in initViews. The week, day and hour slots get
     * different units depending on how much time is left.
     */
    private var weekTimerValueTv: TextView? = null
    private var weekTimerUnitValueTv: TextView? = null

    private var daysTimerValue: TextView? = null
    private var daysTimerUnitValueTv: TextView? = null

    private var hoursTimerValueTv: TextView? = null
    private var hoursTimerUnitValueTv: TextView? = null

    /**
     * Parallel lists: entry i of timeValuesList is the number whose plural label is entry i of
     * timeUnitsList. Both are cleared at the start of each update.
     */
    private val timeValuesList = ArrayList<String>()
    private val timeUnitsList = ArrayList<String>()

    /**
     * A null or empty date hides the goal group. Otherwise the views must be bound by initViews
     * before startUpdatingStatus writes to them.
     */
    fun updateGoalStatus(title: String?, goalCountDown: String?) {
        if (goalCountDown.isNullOrEmpty()) {
           goalTimerViewBinding.goalGroup.visibility = View.GONE
        } else {
            goalTimerViewBinding.goalGroup.visibility = View.VISIBLE
            initViews()
            if (goalCountDown.isNotEmpty()) {
                startUpdatingStatus(goalCountDown)
            }
        }
    }

    private fun initViews() {
        weekTimerValueTv = goalTimerViewBinding.weeksTv
        weekTimerUnitValueTv = goalTimerViewBinding.weeksTitleTv
        daysTimerValue = goalTimerViewBinding.daysTv
        daysTimerUnitValueTv = goalTimerViewBinding.daysTitleTv
        hoursTimerValueTv = goalTimerViewBinding.hoursTv
        hoursTimerUnitValueTv = goalTimerViewBinding.hoursTitleTv
    }


    /**
     * Reads entries 0, 1 and 2 as hours, minutes and seconds. For example, "02", "03", "04" gives
     * (7200 + 180 + 4) * 1000 = 7,384,000 ms. It throws if there are fewer than three entries or
     * if an entry is not an integer.
     */
    private fun convertToMilliseconds(timeArray: ArrayList<String>): Long {
        if (timeArray.size < 3) throw IllegalArgumentException("ArrayList must have at least 3 elements (hours, minutes, seconds)")

        val hours = timeArray[0].toInt() // First element
        val minutes = timeArray[1].toInt() // Second element
        val seconds = timeArray[2].toInt() // Third element

        return (hours * 3600L + minutes * 60L + seconds) * 1000L
    }

    private fun startUpdatingStatus(goalCountDown: String) {
        timeValuesList.clear()
        timeUnitsList.clear()

        val currentDateTime = DateTimeUtils.getCurrentDateTime()
        val goalDateTime = DateTimeUtils.convertStrToDateTime(goalCountDown, "yyyy-MM-dd")

        // If the goal date is not after the current time, the else branch hides the group.
        if (goalDateTime.isAfter(currentDateTime)) {
            val duration = Duration(currentDateTime, goalDateTime)
            val totalSeconds : Long = duration.standardSeconds

            // A gap of under one second rounds down to 0 seconds, so the group is hidden here too.
            if (totalSeconds <= 0) {
                goalTimerViewBinding.goalGroup.visibility = View.GONE
                return
            }

            // Each unit is built by dividing the one before it, and the modulo gives the remainder
            // shown. For example, 700000 s gives 11666 minutes, 194 hours, 8 days and 1 week,
            // which leaves 1 day, 2 hours, 26 minutes and 40 seconds.
            val minutes = (totalSeconds / 60).toInt()
            val hours = minutes / 60
            val days = hours / 24
            val weeks = days / 7

            val remainingDays = days % 7
            val remainingHours = hours % 24
            val remainingMinutes = minutes % 60
            val remainingSeconds = (totalSeconds % 60).toInt()

            // Entries are added in order from largest unit to smallest. This order sets which slot
            // each value lands in further down.
            if (weeks > 0) {
                timeValuesList.add(Extensions.addZeroBeforeNumber(weeks, weeks))
                goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.week, weeks)?.let { timeUnitsList.add(it) }
            }

            if (remainingDays > 0) {
                timeValuesList.add(Extensions.addZeroBeforeNumber(remainingDays, remainingDays))
                goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.day, remainingDays)?.let { timeUnitsList.add(it) }
            }

            // Show a zero day entry when there are full weeks left
            if (remainingDays == 0 && weeks > 0) {
                timeValuesList.add(Extensions.addZeroBeforeNumber(remainingDays, remainingDays))
                goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.day, remainingDays)?.let {
                    timeUnitsList.add(it)
                }
            }

            timeValuesList.add(Extensions.addZeroBeforeNumber(remainingHours, remainingHours))
            goalTimerViewBinding.root.context?.resources?.getQuantityString(
                R.plurals.hour,
                remainingHours
            )?.let { timeUnitsList.add(it) }

            // Minutes are only listed when there are no full weeks. With weeks the list holds
            // weeks, days and hours; without weeks but with days it holds days, hours and minutes.
            if (weeks == 0) {
                Extensions.addZeroBeforeNumber(remainingMinutes, remainingMinutes)?.let {
                    timeValuesList.add(
                        it
                    )
                }
                goalTimerViewBinding.root.context?.resources?.getQuantityString(
                    R.plurals.mins,
                    remainingMinutes
                )?.let { timeUnitsList.add(it) }
            }

            // Under one day the list is exactly hours, minutes and seconds. That is the order
            // convertToMilliseconds expects.
            if (weeks == 0 && days == 0) {
                timeValuesList.add(Extensions.addZeroBeforeNumber(remainingSeconds, remainingSeconds))
                goalTimerViewBinding.root.context?.resources?.getQuantityString(
                    R.plurals.second,
                    remainingSeconds
                )?.let { timeUnitsList.add(it) }

                // Starting countdown timer
                startGoalCounter(convertToMilliseconds(timeValuesList))
            } else {
                // Weeks or days remain: stop any running timer and show the static values
                resetGoalCountDownTimer()
                // Only indices 0 to 2 are written, into the week, day and hour slots in that
                // order. When there are no full weeks but at least one day, days appear in the
                // week slot, hours in the day slot and minutes in the hour slot.
                for (i in timeValuesList.indices) {
                        when (i) {
                            0 -> {
                                weekTimerValueTv?.text = timeValuesList[i]
                                weekTimerUnitValueTv?.text = timeUnitsList[i]
                            }
                            1 -> {
                                daysTimerValue?.text = timeValuesList[i]
                                daysTimerUnitValueTv?.text = timeUnitsList[i]
                            }
                            2 -> {
                                hoursTimerValueTv?.text = timeValuesList[i]
                                hoursTimerUnitValueTv?.text = timeUnitsList[i]
                            }
                        }
                    }
            }
        } else {
            // Goal date is in the past, hide the view
            goalTimerViewBinding.goalGroup.visibility = View.GONE
        }
    }

    /**
     * Any timer from an earlier call is stopped and dropped first, so only one timer keeps writing
     * to the slots.
     */
    private fun startGoalCounter(startTime: Long) {
        if (GoalTimer.timer != null) {
            GoalTimer.timer?.stop()
            GoalTimer.timer = null
        }

        GoalTimer.timer = TimerBuilder().apply {
            startTime(startTime, TimeUnit.MILLISECONDS)
            startFormat("HH:MM:SS")
            useExactDelay(true)

            // Each tick turns the remaining milliseconds into a Joda Period. It then writes hours,
            // minutes and seconds into the week, day and hour slots, with plural labels that match
            // each count.
            onTick { millis, formattedTime ->
                val period = Period(millis)

               weekTimerValueTv?.text = Extensions.addZeroBeforeNumber(period.hours, period.hours)
                weekTimerUnitValueTv?.text =   goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.hour, period.hours)
                daysTimerValue?.text = Extensions.addZeroBeforeNumber(period.minutes, period.minutes)
                daysTimerUnitValueTv?.text = goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.mins, period.minutes)
                hoursTimerValueTv?.text = Extensions.addZeroBeforeNumber(period.seconds, period.seconds)
                hoursTimerUnitValueTv?.text = goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.second, period.seconds)
            }

            // When the countdown reaches zero, the goal group is hidden.
            actionWhen(0, TimeUnit.SECONDS) {
                goalTimerViewBinding.goalGroup.visibility = View.GONE
            }
        }.build()

        GoalTimer.timer?.start()
    }

    /**
     * Stops the timer and clears the holder, so the next startGoalCounter has no earlier timer to
     * stop.
     */
    fun resetGoalCountDownTimer() {
        GoalTimer.timer?.stop()
        GoalTimer.timer = null
    }

    /**
     * Stops and releases the timer but leaves it in GoalTimer.timer. A later startGoalCounter will
     * still call stop on it before replacing it.
     */
    fun stopGoalCountdownTimer() {
        GoalTimer.timer?.stop()
        GoalTimer.timer?.release()
    }

}

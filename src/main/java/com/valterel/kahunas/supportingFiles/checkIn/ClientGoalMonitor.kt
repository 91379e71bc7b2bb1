/*
 * Shows how long remains until the client's goal date, read from
 * DataManager.shared.clientGoalCountdown as a yyyy-MM-dd string, in three value and unit slots of
 * a GoalTimerViewBinding. updateGoalStatus is the entry point: it hides the view when there is no
 * date, otherwise binds the slot TextViews and splits the time left into weeks, days, hours,
 * minutes and seconds. These go into two parallel lists whose entries fill the slots in order.
 * When less than a day remains, a timer rewrites the slots on each tick and hides the view at
 * zero; stopGoalCountdownTimer stops and releases it.
 */
package com.valterel.kahunas.supportingFiles.checkIn

import android.view.View
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.GoalTimerViewBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.addZeroBeforeNumber
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.valterel.kahunas.supportingFiles.timerx.core.Timer
import com.valterel.kahunas.supportingFiles.timerx.core.TimerBuilder
import java.util.concurrent.TimeUnit
import org.joda.time.Period

class ClientGoalMonitor(
    private val goalTimerViewBinding: GoalTimerViewBinding,
    private val title: String?
) {
    /**
     * Built only when less than a day remains, and stays null otherwise.
     */
    private var goalCountDownTimer: Timer? = null
    /**
     * The six slot TextViews stay null until initViews binds them, so every write to them uses a
     * safe call.
     */
    private var goalTimer1Value: TextView? = null
    private var goalTimer1Unit: TextView? = null
    private var goalTimer2Value: TextView? = null
    private var goalTimer2Unit: TextView? = null
    private var goalTimer3Value: TextView? = null
    private var goalTimer3Unit: TextView? = null
    /**
     * Both lists are cleared on each startUpdatingStatus call, and entry i of each fills slot i+1.
     */
    private val timeValuesList = ArrayList<String>()
    private val timeUnitsList = ArrayList<String>()

    /**
     * Call this after clientGoalCountdown is set. A null or empty value hides the whole view. A
     * non-null title replaces the title text before the countdown is computed.
     */
    fun updateGoalStatus() {
        DataManager.shared.clientGoalCountdown.let {
            if (it.isNullOrEmpty()) {
                goalTimerViewBinding.root.visibility = View.GONE
            } else {
                title?.let { goalTimerViewBinding.goalTimerTitle.text = title }
                goalTimerViewBinding.root.visibility = View.VISIBLE

                initViews()
                if (it.isNotEmpty()) {
                    startUpdatingStatus(it)
                }
            }
        }
    }

    /**
     * Looks up the same two ids inside each included slot layout, so slot order follows
     * timerValue1Layout, timerValue2Layout and timerValue3Layout.
     */
    private fun initViews() {
        goalTimer1Value = goalTimerViewBinding.timerValue1Layout.root.findViewById(R.id.goal_timer_item_time_text)
        goalTimer1Unit = goalTimerViewBinding.timerValue1Layout.root.findViewById(R.id.goal_timer_item_time_unit)
        goalTimer2Value = goalTimerViewBinding.timerValue2Layout.root.findViewById(R.id.goal_timer_item_time_text)
        goalTimer2Unit = goalTimerViewBinding.timerValue2Layout.root.findViewById(R.id.goal_timer_item_time_unit)
        goalTimer3Value = goalTimerViewBinding.timerValue3Layout.root.findViewById(R.id.goal_timer_item_time_text)
        goalTimer3Unit = goalTimerViewBinding.timerValue3Layout.root.findViewById(R.id.goal_timer_item_time_unit)
    }

    private fun startUpdatingStatus(goalCountDown: String) {
        timeValuesList.clear()
        timeUnitsList.clear()

        val currentDate = DateTimeUtils.currentDateTime
        val date = DateTimeUtils.convertStrToDateTime(goalCountDown, "yyyy-MM-dd")
        // A goal date that is not strictly after now hides the view in the final else branch.
        if (date.isAfter(currentDate)) {
            val duration = org.joda.time.Duration(currentDate, date)
            var weeks: Int? = null
            var days: Int? = null
            var hours: Int? = null
            var minutes: Int? = null
            var seconds: Int? = null
            try {
                // Example: 192610 seconds gives totalMinutes 3210, totalHours 53 and totalDays 2,
                // so weeks 0, days 2, hours 5, minutes 30 and seconds 10.
                val totalSeconds = duration.standardSeconds
                if (totalSeconds > 0) {
                    val totalMinutes = (totalSeconds / 60).toInt()
                    val totalHours = totalMinutes / 60
                    val totalDays = totalHours / 24
                    weeks = totalDays / 7
                    days = totalDays % 7
                    hours = totalHours % 24
                    minutes = totalMinutes % 60
                    seconds = (totalSeconds % 60).toInt()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The parts stay null only when totalSeconds is not positive or the split throws, and
            // in that case the view is hidden.
            if (weeks == null && days == null && hours == null && minutes == null && seconds == null) {
                goalTimerViewBinding.root.visibility = View.GONE
            } else {

                // Units get coarser as the distance grows. With weeks left, the slots show weeks,
                // days (even when zero) and hours. With days but no weeks, they show days, hours
                // and minutes. With less than a day, they show hours, minutes and seconds. The
                // example above gives days 2, hours 5, minutes 30.
                if (weeks!! > 0) {
                    timeValuesList.add(weeks.addZeroBeforeNumber(weeks))
                    goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.week, weeks)?.let {
                        timeUnitsList.add(it)
                    }
                }

                if (days!! > 0 || (weeks > 0)) {
                    timeValuesList.add(days.addZeroBeforeNumber(days))
                    goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.day, days)?.let {
                        timeUnitsList.add(it)
                    }
                }
                timeValuesList.add(hours!!.addZeroBeforeNumber(hours))
                goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.hour, hours)?.let {
                    timeUnitsList.add(it)
                }

                if (weeks == 0) {
                    timeValuesList.add(minutes!!.addZeroBeforeNumber(minutes))
                    goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.mins, minutes)?.let {
                        timeUnitsList.add(it)
                    }
                }

                // Seconds are added only here, so this is the one case where the list holds
                // exactly hours, minutes and seconds, which is the input convertToMilliseconds
                // expects.
                if (weeks == 0 && days == 0) {
                    timeValuesList.add(seconds!!.addZeroBeforeNumber(seconds))
                    goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.second, seconds)?.let {
                        timeUnitsList.add(it)
                    }

                    // Less than a day left: the list holds hours, minutes, seconds, so count down live
                    startGoalCounter(convertToMilliseconds(timeValuesList))
                }

                // In each case above the value list holds exactly three entries, one per slot.
                for (x in 0 until timeValuesList.size) {
                    when(x) {
                        0 -> {
                            goalTimer1Value?.text = timeValuesList[x]
                            goalTimer1Unit?.text = timeUnitsList[x]
                        }

                        1 -> {
                            goalTimer2Value?.text = timeValuesList[x]
                            goalTimer2Unit?.text = timeUnitsList[x]
                        }

                        2 -> {
                            goalTimer3Value?.text = timeValuesList[x]
                            goalTimer3Unit?.text = timeUnitsList[x]
                        }
                    }
                }
            }

        } else {
            goalTimerViewBinding.root.visibility = View.GONE
        }
    }

    /**
     * Counting starts from the hours, minutes and seconds left. Each tick splits its millis with a
     * Joda Period and rewrites all three slots with plain numbers and plural units, replacing the
     * strings set by startUpdatingStatus.
     */
    private fun startGoalCounter(startTime: Long) {
        val builder = TimerBuilder()
        builder.startTime(startTime, TimeUnit.MILLISECONDS)
        builder.startFormat("HH:MM:SS")
        builder.useExactDelay(true)
        builder.onTick { millis, _ ->
            val period = Period(millis)
            goalTimer1Value?.text = period.hours.toString()
            goalTimer1Unit?.text = goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.hour, period.hours)

            goalTimer2Value?.text = period.minutes.toString()
            goalTimer2Unit?.text = goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.mins, period.minutes)

            goalTimer3Value?.text = period.seconds.toString()
            goalTimer3Unit?.text = goalTimerViewBinding.root.context?.resources?.getQuantityString(R.plurals.second, period.seconds)

        }
        // Registered to run when the timer reaches zero seconds, which hides the view once the
        // goal date arrives.
        builder.actionWhen(0, TimeUnit.SECONDS) {
            goalTimerViewBinding.root.visibility = View.GONE
        }
        goalCountDownTimer = builder.build()
        goalCountDownTimer?.start()
    }


    /**
     * Only the timer currently held in goalCountDownTimer is stopped and released, and the field
     * keeps its reference.
     */
    fun stopGoalCountdownTimer() {
        goalCountDownTimer?.stop()
        goalCountDownTimer?.release()
    }

    /**
     * Parses the first three entries as hours, minutes and seconds. For 5, 30 and 10 that is 19810
     * seconds, returned as 19810000 milliseconds.
     */
    private fun convertToMilliseconds(timeArray: ArrayList<String>): Long {
        if (timeArray.size < 3) {
            throw IllegalArgumentException("ArrayList must have at least 3 elements (hours, minutes, seconds)")
        }
        val totalSeconds = (timeArray[0].toInt() * 3600L) + (timeArray[1].toInt() * 60L) + (timeArray[2].toInt())
        return totalSeconds * 1000L
    }

}

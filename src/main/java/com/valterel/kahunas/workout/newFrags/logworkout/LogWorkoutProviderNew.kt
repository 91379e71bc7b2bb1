/*
 * Wires the log screen: it builds the presenter, fills it with the view model's current day, and
 * hooks up the back, finish and reorder buttons. The stopwatch service reports through two
 * broadcasts, elapsed workout time and remaining rest, which the receivers pass to the presenter.
 * The fragment must register and unregister each receiver in pairs. Each tick of a set or exercise
 * rebuilds the logged lists, saves, and starts a rest countdown. Finishing does the same rebuild
 * and save before handing the day on as JSON. The context comes from requireContext, so the
 * provider must be built while the fragment is attached.
 */
package com.valterel.kahunas.workout.newFrags.logworkout

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchServiceUtils
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.localNotificaitons.LocalNotificationsHelper
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils

/**
 * The log screen's behaviour: starts the workout stopwatch, shows its ticks and the rest
 * countdown started by each logged set, keeps the logged lists up to date, asks before leaving,
 * and hands the day to the complete screen on finish.
 */
class LogWorkoutProviderNew(val controller: LogWorkoutFragmentNew, val viewModel: LogWorkoutViewModelNew?) {

    val presenter = LogWorkoutPresenterNew(controller, viewModel)
    private val context: Context = controller.requireContext().applicationContext

    private val stopwatchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra reads as 0 and shows "0:00:00".
            presenter.showWorkoutTime(intent?.getLongExtra(StopwatchService.EXTRA_ELAPSED, 0L) ?: 0L)
        }
    }
    private val countdownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra reads as 0, which hides the rest text.
            presenter.showRestTime(intent?.getLongExtra(StopwatchService.EXTRA_REMAINING, 0L) ?: 0L)
        }
    }

    init {
        presenter.setAllWorkoutData(viewModel?.currentWorkoutDay, true)
        // Runs on every tick: the logged lists are rebuilt and saved, then the service is started
        // with the rest length.
        presenter.onLogged = {
            rebuildLoggedLists()
            viewModel?.saveData()
            StopwatchServiceUtils(context).startTimerService(restSeconds())
        }
        presenter.backBtn?.setOnClickListener { onBack() }
        presenter.finishBtn?.setOnClickListener { finishWorkout() }
        // The reorder screen gets the current day as JSON under "currentDay".
        presenter.reorderBtn?.setOnClickListener {
            controller.findNavController().navigate(R.id.reorderExercisesFragmentNew, Bundle().apply {
                putString("currentDay", Extensions.gsonWithNumberPolicy.toJson(viewModel?.currentWorkoutDay))
            })
        }
        // Editing an already logged workout does not start the stopwatch; either way the current
        // elapsed time is shown at once, before any tick arrives.
        if (!LogWorkoutFragmentNew.isLoggedWorkout) StopwatchServiceUtils(context).startTimerService()
        presenter.showWorkoutTime(StopwatchService.elapsedMillis())
    }

    /** The rest between sets, from the saved rest timer value ("m:ss"). */
    private fun restSeconds(): Int {
        val parts = DataManager.shared.getRestTimerValue()?.split(":").orEmpty()
        // "1:30" folds as 1, then 1×60+30 = 90; "1:02:03" gives 3723; "90" gives 90; a null value
        // gives 0, and an unreadable part counts as 0.
        return parts.fold(0) { total, part -> total * 60 + (part.trim().toIntOrNull() ?: 0) }
    }

    private fun rebuildLoggedLists() {
        // Runs after every tick and on finish, clearing the lists before preparing them again from
        // the current day.
        viewModel?.currentWorkoutDay?.exercise_list?.clearAllLoggedLists()
        viewModel?.currentWorkoutDay?.exercise_list?.prepareLoggedExerciseListSimple()
        viewModel?.currentWorkoutDay?.exercise_list?.prepareLoggedExerciseList()
    }

    /** An edit of a logged workout just goes back; a workout being logged asks first. */
    private fun onBack() {
        val activity = controller.activity ?: return
        if (LogWorkoutFragmentNew.isLoggedWorkout) {
            // navigateUp returns false when there is nothing to go back to; the activity is then
            // finished instead.
            controller.findNavController().navigateUp() || activity.finish().let { true }
            return
        }
        // Yes saves and finishes the activity; no only closes the dialog.
        Extensions.showAlert(activity, null, activity.getString(R.string.leave_workout_question),
            activity.getString(R.string.yes), { _, _ -> viewModel?.saveData(); activity.finish() },
            activity.getString(R.string.no), null)
    }

    private fun finishWorkout() {
        rebuildLoggedLists()
        viewModel?.saveData()
        val gson = Extensions.gsonWithNumberPolicy
        val args = Bundle()
        // One JSON string fills both keys; "loggedWorkout" is present only when editing a logged
        // workout.
        val day = gson.toJson(viewModel?.currentWorkoutDay)
        if (LogWorkoutFragmentNew.isLoggedWorkout) args.putString("loggedWorkout", day)
        args.putString("currentworkoutday", day)
        viewModel?.currentWorkoutPlan?.let { args.putString("currentworkoutplan", gson.toJson(it)) }
        args.putLong("timemillis", StopwatchService.elapsedMillis())
        val total = viewModel?.totalDaysSize
        val position = viewModel?.dayPosition
        // Both values are put, or neither, so the complete screen sees them together.
        if (total != null && position != null) {
            args.putInt("totalDaysSize", total)
            args.putInt("dayPosition", position)
        }
        // A date or time not chosen defaults to now and is sent as a UTC Unix timestamp string.
        args.putString("selecteddate", DateTimeUtils.getUnixTimestampUtc(viewModel?.selectedDate ?: DateTimeUtils.currentDateTime))
        args.putString("selectedtime", DateTimeUtils.getUnixTimestampUtc(viewModel?.selectedTime ?: DateTimeUtils.currentDateTime))
        controller.findNavController().navigate(R.id.completeWorkoutFragmentNew, args)
    }

    /**
     * Not exported, so only broadcasts from within the app reach the receiver.
     */
    fun registerStopwatchBroadcastReceiver() = ContextCompat.registerReceiver(context, stopwatchReceiver,
        IntentFilter(StopwatchService.ACTION_TICK), ContextCompat.RECEIVER_NOT_EXPORTED)

    fun registerCountdownBroadcastReceiver() = ContextCompat.registerReceiver(context, countdownReceiver,
        IntentFilter(StopwatchService.ACTION_COUNTDOWN), ContextCompat.RECEIVER_NOT_EXPORTED)

    /**
     * Android throws if the receiver is not registered, so call this only after the matching
     * register.
     */
    fun unRegisterStopwatchBroadcastReceiver() = context.unregisterReceiver(stopwatchReceiver)

    fun unRegisterCountdownBroadcastReceiver() = context.unregisterReceiver(countdownReceiver)

    /** A rest that ended while the screen was away hides its countdown. */
    fun checkIfRestTimerIsCompleted() {
        // A rest end of zero or in the past passes this check too, which hides the countdown.
        if (StopwatchService.restEndsAt <= System.currentTimeMillis()) presenter.showRestTime(0L)
    }

    /** Leaving mid-workout keeps a notification that brings the workout back. */
    fun initLocalNotification() {
        // No notification is kept for edits of a logged workout or for a workout the user deleted.
        if (LogWorkoutFragmentNew.isLoggedWorkout || viewModel?.isUserDeletedWorkout == true) return
        // A stopwatch that never started leaves nothing to return to.
        if (StopwatchService.startedAt() <= 0L) return
        val restEnds = StopwatchService.restEndsAt
        val message = if (restEnds > 0L) context.getString(R.string.rest_timer_done) else viewModel?.currentWorkoutDay?.title ?: ""
        // With a rest end set, it fires then with the rest-done text; otherwise it fires now with
        // the day's title, or empty text.
        LocalNotificationsHelper().scheduleNotification(context, NOTIFICATION_ID, message, if (restEnds > 0L) restEnds else System.currentTimeMillis())
    }

    fun removeLocalNotification() = LocalNotificationsHelper().removeScheduledNotification(context, NOTIFICATION_ID)

    companion object {
        // One id for scheduling and removal, so removeLocalNotification cancels what
        // initLocalNotification scheduled.
        const val NOTIFICATION_ID = 7879
    }
}

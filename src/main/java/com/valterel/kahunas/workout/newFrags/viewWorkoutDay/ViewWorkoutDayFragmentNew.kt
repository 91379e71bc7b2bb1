/*
 * Shows one day of the plan held in the activity-wide WorkoutDayViewModel, rebuilding the section
 * list each time that plan changes. It also opens the log screen for a day. Each page keeps only
 * its own position in its arguments, so all pages share one plan and stay in step when it is
 * replaced. startWorkout chooses between starting fresh and resuming, using the in-progress day
 * saved in DataManager. openLog nests the arguments inside the intent for LogWorkoutActivity. The
 * set summary used in each exercise row is also defined here.
 */
package com.valterel.kahunas.workout.newFrags.viewWorkoutDay

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.databinding.FragmentViewWorkoutDayNewBinding
import com.valterel.kahunas.databinding.ItemWorkoutExerciseBinding
import com.valterel.kahunas.logWorkout.LogWorkoutActivity
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.newModels.Workout
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutExercise
import com.valterel.kahunas.supportingFiles.newModels.WorkoutPlan
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutViewModelNew
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * One day page of a detailed workout plan: the day at "dayPosition" of the plan in
 * [WorkoutDayViewModel], its warm-up, workout and cool-down exercises with their sets.
 */
class ViewWorkoutDayFragmentNew : BaseFragment<FragmentViewWorkoutDayNewBinding>(FragmentViewWorkoutDayNewBinding::inflate) {

    /**
     * Scoped to the activity, so a plan set there is seen by every day page.
     */
    private val workoutDayViewModel: WorkoutDayViewModel by activityViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with the view's lifecycle stops updates once the view is destroyed. A missing
        // position reads as 0. A null plan or a position past the last day gives a null day and an
        // empty page.
        workoutDayViewModel.currentPlan.observe(viewLifecycleOwner) { plan ->
            showDay(plan?.workout_plan?.workout_days?.getOrNull(arguments?.getInt(KahunasConstants.DAY_POSITION) ?: 0))
        }
    }

    private fun showDay(day: WorkoutDay?) {
        val container = binding?.dayExercises ?: return
        // Cleared first, so each new plan replaces the rows rather than adding to them.
        container.removeAllViews()
        addSection(container, R.string.warm_up, day?.exercise_list?.warmup)
        addSection(container, R.string.workout_section, day?.exercise_list?.workout)
        addSection(container, R.string.cool_down, day?.exercise_list?.cooldown)
    }

    private fun addSection(container: LinearLayout, title: Int, section: List<Workout>?) {
        val exercises = section.orEmpty().flatMap { it.list.orEmpty() }
        // A section with no exercises gets no header.
        if (exercises.isEmpty()) return
        // Inflated with attach set, so each header and row is added to the container in order.
        val header = ItemWorkoutExerciseBinding.inflate(layoutInflater, container, true)
        header.exerciseTitle.setText(title)
        header.exerciseTitle.setTypeface(null, android.graphics.Typeface.BOLD)
        exercises.forEach { exercise ->
            val row = ItemWorkoutExerciseBinding.inflate(layoutInflater, container, true)
            row.exerciseTitle.text = exercise.title
            // Two sets of 5 reps at 60 show "5 × 60 · 5 × 60"; a missing value shows "-".
            row.exerciseSets.text = exercise.setsSummary()
        }
    }

    /**
     * Opens the log with this day. The day's position and the plan's day count are kept, so the
     * completed log can prepare the next day. A workout still in progress may be continued
     * instead, or dropped for this one.
     */
    fun startWorkout(day: WorkoutDay, plan: WorkoutPlan?, activity: AppCompatActivity, totalDaysSize: Int, dayPosition: Int) {
        // Saves the position and day count before opening, and sends the plan's noDaysPlan form
        // and the day as JSON.
        val start = {
            DataManager.shared.saveInt(KahunasConstants.WORKOUT_TOTAL_DAYS_SIZE, totalDaysSize)
            DataManager.shared.saveInt(KahunasConstants.WORKOUT_CURRENT_DAY_POSITION, dayPosition)
            openLog(activity, bundleOf(
                KahunasConstants.CURRENT_WORKOUT_PLAN to Extensions.gsonWithNumberPolicy.toJson(plan?.noDaysPlan),
                KahunasConstants.CURRENT_WORKOUT_DAY to Extensions.gsonWithNumberPolicy.toJson(day),
                KahunasConstants.TOTAL_DAYS_SIZE to totalDaysSize,
                KahunasConstants.DAY_POSITION to dayPosition,
            ))
        }
        // A missing or empty saved day means nothing is in progress, so the log opens directly.
        if (DataManager.shared.getSavedString(LogWorkoutViewModelNew.currentWorkoutDayKey).isNullOrEmpty()) {
            start()
            return
        }
        activity.showAlert(
            null,
            "You have a workout in progress.\n\nDo you want to cancel it and start new one instead?",
            "Continue", DialogInterface.OnClickListener { dialog, _ ->
                // The log screen reads the workout in progress from its cache.
                openLog(activity, Bundle())
                // Continuing passes no arguments, so nothing saved for the workout in progress is
                // replaced.
                dialog.dismiss()
            },
            "Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
            "Start new workout", DialogInterface.OnClickListener { dialog, _ ->
                StopwatchService.resetTimers = true
                // Timers and the cached screen are cleared before start, so the new log does not
                // pick up the old workout.
                DataManager.shared.clearLogWorkoutTimerValue()
                LogWorkoutViewModelNew.clearScreenCache()
                start()
                dialog.dismiss()
            },
        )
    }

    private fun openLog(activity: AppCompatActivity, arguments: Bundle) {
        // The arguments travel nested as a Bundle under "argument_key", next to the destination
        // flag.
        val intent = Intent(activity, LogWorkoutActivity::class.java)
        intent.putExtra("workoutNavigateTo", KahunasConstants.NAVIGATE_TO_LOG_WORKOUT)
        intent.putExtra("argument_key", arguments)
        activity.startActivity(intent)
    }

    companion object {
        /**
         * Only the position is stored; the day itself is taken from the shared plan when the view
         * is created.
         */
        fun newInstance(dayPosition: Int) = ViewWorkoutDayFragmentNew().apply {
            arguments = bundleOf(KahunasConstants.DAY_POSITION to dayPosition)
        }
    }
}

/** The sets as "reps × weight", one after another (e.g. "5 × 60 · 5 × 60"). */
internal fun WorkoutExercise.setsSummary(): String =
    sets.orEmpty().joinToString(" · ") { "${it.reps ?: "-"} × ${it.weight ?: "-"}" }

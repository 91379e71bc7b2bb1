/*
 * Builds the log screen's exercise list, in code, inside the bound container, and formats the
 * workout and rest timers. setAllWorkoutData clears the container, then adds warm-up exercises,
 * then main-workout exercises set by set, then cool-down exercises. It flattens every entry's
 * exercise list. Edits write straight into the day's model objects (reps and weight text, done
 * flags, a missing weight unit), so the day the caller holds is already updated when it saves.
 * Ticking a box also calls onLogged, which the caller sets after construction.
 */
package com.valterel.kahunas.workout.newFrags.logworkout

import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.newModels.Workout
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutExercise
import com.valterel.kahunas.supportingFiles.newModels.WorkoutSet

/**
 * The views of the log screen: the header, the workout and rest timers, and a row per exercise;
 * a main-workout exercise has a row per set (reps, weight, done), a warm-up or cool-down
 * exercise one done box. [onLogged] runs when a set or exercise is ticked done.
 */
class LogWorkoutPresenterNew(val controller: LogWorkoutFragmentNew, private val viewModel: LogWorkoutViewModelNew?) {

    private val binding = controller.binding
    val backBtn: ImageButton? = binding?.backBtn
    val finishBtn: Button? = binding?.finishWorkoutBtn
    val reorderBtn: Button? = binding?.reorderBtn
    /**
     * Read when a box is ticked, not when the rows are built, so setting it after
     * setAllWorkoutData still takes effect; while null, ticks update the model only.
     */
    var onLogged: (() -> Unit)? = null

    fun setAllWorkoutData(day: WorkoutDay?, firstTime: Boolean) {
        // Falls back to the plan's title when the day has none.
        binding?.workoutTitle?.text = day?.title ?: viewModel?.currentWorkoutPlan?.title
        // Without the container, nothing is drawn, and the title alone is set.
        val container = binding?.exercisesContainer ?: return
        container.removeAllViews()
        day?.exercise_list?.warmup.exercises().forEach { addWholeExercise(container, it) }
        day?.exercise_list?.workout.exercises().forEach { addExerciseSets(container, it) }
        day?.exercise_list?.cooldown.exercises().forEach { addWholeExercise(container, it) }
    }

    fun showWorkoutTime(elapsedMillis: Long) {
        val seconds = elapsedMillis / 1000
        // 3,725,000 ms is 3725 s, shown as "1:02:05"; hours are not wrapped.
        binding?.workoutTimerText?.text = String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun showRestTime(remainingMillis: Long) {
        // Rounds up, so 61,500 ms shows "1:02" and the last partial second still shows "0:01";
        // zero or less hides the text.
        val seconds = (remainingMillis + 999) / 1000
        binding?.restTimerText?.visibility = if (seconds > 0) View.VISIBLE else View.GONE
        binding?.restTimerText?.text = String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Flattens a section's entries into their exercises; a null section or list adds nothing.
     */
    private fun ArrayList<Workout>?.exercises() = orEmpty().flatMap { it.list.orEmpty() }

    private fun title(container: LinearLayout, exercise: WorkoutExercise) =
        TextView(controller.requireContext()).apply { text = exercise.title }.also { container.addView(it) }

    private fun addWholeExercise(container: LinearLayout, exercise: WorkoutExercise) {
        container.addView(CheckBox(controller.requireContext()).apply {
            text = exercise.title
            // Set before the listener is attached, so filling the box from the model does not call
            // onLogged.
            isChecked = exercise.is_logged == true
            // Unticking clears the flag but does not call onLogged.
            setOnCheckedChangeListener { _, checked -> exercise.is_logged = checked; if (checked) onLogged?.invoke() }
        })
    }

    private fun addExerciseSets(container: LinearLayout, exercise: WorkoutExercise) {
        title(container, exercise)
        // The exercise's own unit, else the plan's default unit for the client.
        if (exercise.weight_unit == null) exercise.weight_unit = viewModel?.getDefaultWeightUnitForClient()
        exercise.sets?.forEach { set -> container.addView(setRow(set)) }
    }

    private fun setRow(set: WorkoutSet): LinearLayout {
        val context = controller.requireContext()
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(EditText(context).apply {
            hint = context.getString(R.string.reps_hint); inputType = InputType.TYPE_CLASS_NUMBER
            // Text is filled before the watcher is attached, so the initial value is not written
            // back; reps stay text as typed, and a cleared field stores an empty string.
            setText(set.reps); doAfterTextChanged { set.reps = it?.toString() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(EditText(context).apply {
            hint = context.getString(R.string.weight_hint)
            // Decimal input is allowed for weight, unlike reps.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(set.weight); doAfterTextChanged { set.weight = it?.toString() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(CheckBox(context).apply {
            // Filled before the listener is attached, so restoring a done set does not start a
            // rest.
            isChecked = set.is_logged == true
            setOnCheckedChangeListener { _, checked -> set.is_logged = checked; if (checked) onLogged?.invoke() }
        })
        return row
    }
}

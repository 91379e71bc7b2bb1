/*
 * Shows one day as a single padded TextView: the day's title on the first line, then one line per
 * exercise title across every workout entry of the day's main list, in order.
 */
package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan.workoutDay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay

/** One day page of the detailed plan editor: the day's title and its main-workout exercises. */
class EditWorkoutDayFragmentNew(val workoutDay: WorkoutDay) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            // 16dp converted to pixels with the screen density, e.g. 48 px at density 3.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            val exercises = workoutDay.exercise_list?.workout.orEmpty().flatMap { it.list.orEmpty() }.map { it.title.orEmpty() }
            text = (listOf(workoutDay.title.orEmpty()) + exercises).joinToString("\n")
        }
}

/*
 * Builds, in code, a vertical list with a row per main-workout entry, followed by a save button.
 * The day is parsed from its JSON argument each time the view is created. Row taps edit its entry
 * list in place. Save serializes that same day back to JSON and navigates up. The caller must set
 * the drag callback before save; otherwise the reordered day is dropped, though the screen still
 * closes.
 */
package com.valterel.kahunas.workout.newFrags.exerciseActions.reorderExercises

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.clientFragment.FragmentDragCallback
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import java.util.Collections

/**
 * Reorders the main-workout entries of the day handed in as "currentDay" (JSON): each row moves
 * up one place; save hands the reordered day back through the [FragmentDragCallback].
 */
class ReorderExercisesFragmentNew : Fragment() {

    private var dragCallback: FragmentDragCallback? = null
    private var day: WorkoutDay? = null
    private lateinit var list: LinearLayout

    /**
     * Set by the screen that opens this one; save only reads it at click time.
     */
    fun setFragmentDragCallback(callback: FragmentDragCallback) { dragCallback = callback }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument leaves day null; then no rows are shown, and save sends Gson's JSON
        // for null.
        day = arguments?.getString("currentDay")?.let { Extensions.gsonWithNumberPolicy.fromJson(it, WorkoutDay::class.java) }
        val root = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        root.addView(Button(requireContext()).apply {
            id = R.id.save_button
            setText(R.string.save)
            setOnClickListener {
                // With no callback set, nothing is handed back, but navigation still goes up.
                dragCallback?.onGotDragData(Extensions.gsonWithNumberPolicy.toJson(day))
                findNavController().navigateUp()
            }
        })
        showRows()
        return root
    }

    private fun showRows() {
        // Every tap rebuilds all rows, so the index captured by each listener always matches the
        // current order.
        list.removeAllViews()
        val entries = day?.exercise_list?.workout ?: return
        entries.forEachIndexed { index, entry ->
            list.addView(TextView(requireContext()).apply {
                // An entry holding "Squat" and "Lunge" shows "Squat + Lunge"; untitled exercises
                // add empty text.
                text = entry.list.orEmpty().joinToString(" + ") { it.title.orEmpty() }
                setOnClickListener {
                    // Tapping index 2 of [A, B, C] gives [A, C, B]; tapping the first row only
                    // redraws.
                    if (index > 0) Collections.swap(entries, index, index - 1)
                    showRows()
                }
            })
        }
    }
}

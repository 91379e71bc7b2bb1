/*
 * Wraps the logged-workout screen's binding. It exposes the header and the three section titles
 * and lists, shows the header menu button, and writes the title, difficulty, duration, notes and
 * volume texts through string resources. The binding is read once when the presenter is made, so
 * it must exist by then.
 */
package com.valterel.kahunas.workout.workoutLogHistory.logedWorkout

import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R

class LogedWorkoutPresenter(val controller: LogedWorkoutFragment) {
    private val binding = controller.binding
    val headerBackBtn: View? = binding?.headerView?.backBtn
    val editButton: View? = binding?.headerView?.headerMenuBtn
    val warmupTitle: View? = binding?.warmupTitle
    val workoutTitle: View? = binding?.workoutTitle
    val cooldownTitle: View? = binding?.cooldownTitle
    val warmupRecycler: RecyclerView? = binding?.warmupRecycler
    val workoutRecycler: RecyclerView? = binding?.workoutRecycler
    val cooldownRecycler: RecyclerView? = binding?.cooldownRecycler

    init {
        editButton?.visibility = View.VISIBLE
    }

    /** The log's menu: the callback gets 1 for edit, 2 for delete. */
    fun showAttachmentsMenu(onSelect: (Int) -> Unit) {
        // Anchored to the header menu button; each call builds a fresh menu, and every item click
        // is reported as handled.
        val menu = PopupMenu(controller.context, editButton)
        menu.menu.add(Menu.NONE, 1, 1, R.string.edit)
        menu.menu.add(Menu.NONE, 2, 2, R.string.delete)
        menu.setOnMenuItemClickListener { item ->
            onSelect(item.itemId)
            true
        }
        menu.show()
    }

    fun setTitile(title: String) {
        binding?.headerView?.headerMainTitle?.text = title
    }

    /** difficulty_level runs from 0 (easiest) to 4. */
    fun setDifficulty(level: Int) {
        // Shown one higher than stored: level 2 is passed as 3 to difficulty_of_five.
        binding?.difficultyText?.text = controller.getString(R.string.difficulty_of_five, level + 1)
    }

    fun setTime(time: String) {
        binding?.timeText?.text = controller.getString(R.string.workout_duration, time)
    }

    fun setNotes(show: Boolean, notes: String) {
        binding?.notesText?.visibility = if (show) View.VISIBLE else View.GONE
        // The text is set even while the view is hidden.
        binding?.notesText?.text = notes
    }

    fun setVolume(volume: String) {
        binding?.volumeText?.text = controller.context?.getString(R.string.workout_volume, volume)
    }
}

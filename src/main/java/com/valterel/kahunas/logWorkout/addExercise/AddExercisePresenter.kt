/*
 * Sets the add-exercise header title and attaches an exercise list to the recycler, reaching every
 * view through the fragment's binding. Each view is nullable, because the binding may be null.
 * updateList and clearViews replace the whole list. Taps reach the callback given to
 * setOnExerciseSelect; until one is set, they do nothing.
 */
package com.valterel.kahunas.logWorkout.addExercise

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.ItemExerciseNewBinding
import com.valterel.kahunas.supportingFiles.model.KIOExercise

class AddExercisePresenter(controller: AddExerciseFragment) {
    /**
     * Always created here, so it is never actually null.
     */
    val adapter: ExercisesAdapter? = ExercisesAdapter()
    /**
     * These views are held for other code to attach listeners; each one is null when the binding
     * is.
     */
    val searchTextField: EditText? = controller.binding?.searchTextField
    val clearButton: View? = controller.binding?.clearButton
    val swipeRefreshLayout: SwipeRefreshLayout? = controller.binding?.swipeRefreshLayout
    val scrollView: NestedScrollView? = controller.binding?.scrollView

    init {
        controller.binding?.headerView?.titleTextView?.setText(R.string.add_exercise_camel)
        // The layout manager and adapter are attached only when the binding has the recycler.
        controller.binding?.itemsRecycler?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = adapter
        }
    }

    fun updateList(list: ArrayList<KIOExercise>) = adapter?.updateList(list)

    /**
     * Clearing is an update with an empty list.
     */
    fun clearViews() = adapter?.updateList(arrayListOf())

    /** The library's exercises by title; a tap picks one. */
    class ExercisesAdapter : RecyclerView.Adapter<ExercisesAdapter.Holder>() {
        class Holder(val binding: ItemExerciseNewBinding) : RecyclerView.ViewHolder(binding.root)

        private var list: List<KIOExercise> = emptyList()
        // Stays null until setOnExerciseSelect is called.
        private var onExerciseSelect: ((KIOExercise) -> Unit)? = null

        fun setOnExerciseSelect(listener: (KIOExercise) -> Unit) { onExerciseSelect = listener }

        fun updateList(newList: List<KIOExercise>) {
            list = newList
            // The whole list is redrawn on each update; nothing is diffed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemExerciseNewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val exercise = list[position]
            holder.binding.exerciseTitle.text = exercise.title
            // Captures the exercise bound at this row but reads the callback at tap time, so a
            // listener set after binding still receives the tap.
            holder.binding.root.setOnClickListener { onExerciseSelect?.invoke(exercise) }
        }
    }
}

/*
 * Binds the reorder screen's views when it is constructed. It reads the cancel and save buttons
 * and the exercise list from the fragment's binding, then gives the list a vertical
 * LinearLayoutManager and a ReorderAdapter. The adapter shows each exercise's title, and
 * updateItems refills it.
 */
package com.valterel.kahunas.logWorkout.reorderExercises

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.databinding.ItemExerciseNewBinding
import com.valterel.kahunas.supportingFiles.model.KIOExercise

class ReorderExercisesPresenter(controller: ReorderExercisesFragment) {
    val adapter: ReorderAdapter? = ReorderAdapter()
    /**
     * Each of these views is null when the fragment's binding is null at construction, and the
     * init block then attaches nothing.
     */
    val cancelButton: View? = controller.binding?.cancelButton
    val saveButton: View? = controller.binding?.saveButton
    val recyclerView: RecyclerView? = controller.binding?.exercisesRecycler

    init {
        recyclerView?.layoutManager = LinearLayoutManager(controller.context)
        recyclerView?.adapter = adapter
    }

    /** The exercises by title, in the list's order (the list itself is swapped as rows are dragged). */
    class ReorderAdapter : RecyclerView.Adapter<ReorderAdapter.Holder>() {
        class Holder(val binding: ItemExerciseNewBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * Stays null until updateItems runs; until then getItemCount reports 0 and no row is
         * bound.
         */
        private var items: ArrayList<KIOExercise>? = null
        private var reorderCallback: ((KIOExercise, Int) -> Unit)? = null

        fun setReorderCallback(callback: (KIOExercise, Int) -> Unit) { reorderCallback = callback }

        /**
         * The passed list is kept by reference and every row is rebound, so later swaps in that
         * same list show on the next rebind.
         */
        fun updateItems(list: ArrayList<KIOExercise>?) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemExerciseNewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items?.size ?: 0

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A null exercise or title leaves the row without text.
            holder.binding.exerciseTitle.text = items?.get(position)?.title
        }
    }
}

/*
 * Runs the exercise reorder screen. The view model's exercise list fills the presenter's adapter,
 * and drag moves swap entries of that same list in place. Cancel pops the top nav stack with no
 * result. Save puts the list, paired with the "destination" argument, into the previous back stack
 * entry and then navigates up.
 */
package com.valterel.kahunas.logWorkout.reorderExercises

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import java.util.Collections

class ReorderExercisesProvider(var controller: ReorderExercisesFragment, var viewModel: ReorderExercisesViewModel?) {

    private var presenter: ReorderExercisesPresenter? = ReorderExercisesPresenter(controller)

    init {
        // Runs before the handlers are set, so the adapter first shows the list as loaded; a null
        // view model passes null.
        presenter?.adapter?.updateItems(viewModel?.exercisesList)
        initTargets()

        initReorder()
    }

    private fun initTargets() {
        presenter?.cancelButton?.setOnClickListener {
            controller.context?.getActivity()?.topNavController()?.popBackStack()
        }
        presenter?.saveButton?.setOnClickListener { savePressed() }
        // A row's edit overwrites the view model's entry at that position, so the shared list
        // stays in step.
        presenter?.adapter?.setReorderCallback { data, position -> viewModel?.exercisesList?.set(position, data) }
    }

    private fun initReorder() {
        // Drag works in all four directions; the swipe flags are 0, so swiping is off and onSwiped
        // stays empty.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                // With a list, dragging row 3 onto row 2 swaps entries 3 and 2 before the adapter
                // is told; with no list, only the rows move on screen.
                viewModel?.exercisesList?.let {
                    Collections.swap(it, fromPosition, toPosition)
                    recyclerView.adapter?.notifyItemMoved(fromPosition, toPosition)
                    return false
                }

                recyclerView.adapter?.notifyItemMoved(fromPosition, toPosition)

                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(presenter?.recyclerView)
    }

    fun savePressed() {
        val result = viewModel?.exercisesList

        val prevBackStackEntry = controller.findNavController().previousBackStackEntry
        if (prevBackStackEntry != null) {
            // The Int is null when the fragment has no arguments and 0 when "destination" is
            // absent.
            prevBackStackEntry.savedStateHandle["RESULT_FROM_REORDER_EXERCISES"] =
                Pair(result, controller.arguments?.getInt("destination"))
        }

        controller.findNavController().navigateUp()
    }
}

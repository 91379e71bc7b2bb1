/*
 * Looks up the exercise screen's views from the fragment's binding once, when the presenter is
 * built, and keeps them as nullable fields for other code. It gives the exercise list a vertical
 * layout and an ExerciseAdapterNew, and later hands new lists to that adapter. The binding and
 * view model must already be in place by then; otherwise the view fields stay null or multi-select
 * stays off.
 */
package com.valterel.kahunas.workout.workoutLogHistory.exercises

import android.view.View
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.supportingFiles.newModels.KIOExercise

class ExercisePresenter(private val controller: ExerciseFragment) {
    private val binding = controller.binding
    val headerView: View? = binding?.headerView?.root
    val headerMainTitle: TextView? = binding?.headerView?.headerMainTitle
    val headerBackBtn: View? = binding?.headerView?.backBtn
    val searchTextField: EditText? = binding?.searchTextField
    val autoCompleteTextview: MultiAutoCompleteTextView? = binding?.autoCompleteTextview
    val serchButton: View? = binding?.serchButton
    val clearButton: View? = binding?.clearButton
    val addExercisesButton: View? = binding?.addExercisesButton
    val exerciseSearchSpinner: Spinner? = binding?.exerciseSearchSpinner
    val swipeRefreshLayout: SwipeRefreshLayout? = binding?.swipeRefreshLayout
    val scrollView: NestedScrollView? = binding?.scrollView
    val itemsRecycler: RecyclerView? = binding?.itemsRecycler

    init {
        itemsRecycler?.layoutManager = LinearLayoutManager(controller.context)
        itemsRecycler?.adapter = ExerciseAdapterNew().apply {
            // Read only here, so changing addExerciseToList later does not switch an existing
            // adapter into multi-select.
            multiSelect = controller.viewModel?.addExerciseToList == true
        }
    }

    /**
     * Does nothing if the recycler holds no ExerciseAdapterNew.
     */
    fun updateList(list: ArrayList<KIOExercise>) {
        (itemsRecycler?.adapter as? ExerciseAdapterNew)?.updateList(list)
    }

    /** The name/tags search choice shows only where the screen was opened with "showdropdown". */
    fun showSpinner() {
        val show = controller.arguments?.getBoolean(KahunasConstants.Showdropdown, false) == true
        exerciseSearchSpinner?.visibility = if (show) View.VISIBLE else View.GONE
    }
}

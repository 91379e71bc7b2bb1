/*
 * Reads the header's back button, the add button and the plans list from the fragment's binding,
 * and sets the header title; any of these may be null.
 */
package com.valterel.kahunas.workout.newFrags.alternatePlans

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R

class AlternateWorkoutPlansPresenterNew(controller: AlternateWorkoutPlansFragmentNew) {
    val backButton: View? = controller.binding?.headerView?.backBtn
    val addButton: View? = controller.binding?.addPlanButton
    val recyclerView: RecyclerView? = controller.binding?.plansRecycler

    init {
        controller.binding?.headerView?.headerMainTitle?.setText(R.string.other_plans)
    }
}

/*
 * Wires the screen: it builds the presenter, attaches the header back button's click handler, and
 * then calls initViewPager, which uses the views the presenter fetched.
 */
package com.valterel.kahunas.workout.workoutLogHistory

import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.topNavController

class WorkoutLogHistoryProvider(
    var controller: WorkoutLogHistoryFragment,
    var viewModel: WorkoutLogHistoryViewModel?
) {

    private var presenter: WorkoutLogHistoryPresenter? = null

    init {
        presenter = WorkoutLogHistoryPresenter(controller)
        initTargets()
        presenter?.initViewPager()
    }

    private fun initTargets() {
        presenter?.let {
            // This pops through topNavController on the activity, while the system back button
            // pops the fragment's findNavController.
            it.headerBackBtn?.setOnClickListener {
                controller.context?.getActivity()?.topNavController()?.popBackStack()
            }
        }


    }

}

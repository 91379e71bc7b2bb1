/*
 * Fills the exercise details screen once, when the provider is built, from the fragment's binding
 * and view model: the header title, the exercise name, and a back button that pops the top
 * navigation stack.
 */
package com.valterel.kahunas.workout.workoutLogHistory.exerciseDetails

import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.topNavController

/** The exercise details screen: the exercise's name, and back to the list. */
class ExerciseDetailsNewProvider(var controller: ExerciseDetailsNewFragment, var viewModel: ExerciseDetailsNewViewModel?) {

    /**
     * Runs only once, so a null binding or view model at that moment skips each step for good.
     */
    init {
        val binding = controller.binding
        binding?.headerView?.headerMainTitle?.setText(R.string.exercises)
        binding?.exerciseTitle?.text = viewModel?.selectedExercide?.title
        binding?.headerView?.backBtn?.setOnClickListener {
            controller.context?.getActivity()?.topNavController()?.popBackStack()
        }
    }
}

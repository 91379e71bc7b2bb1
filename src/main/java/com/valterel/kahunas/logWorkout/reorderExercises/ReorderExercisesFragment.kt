/*
 * Builds the reorder screen: it gets the fragment-scoped ReorderExercisesViewModel, fills it from
 * the "currentWorkout" argument only when the view model holds no exercise list yet, and then
 * hands the fragment and the view model to ReorderExercisesProvider.
 */
package com.valterel.kahunas.logWorkout.reorderExercises

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentReorderExercisesBinding

/** Drags the exercises of the workout handed in as "currentWorkout" (JSON) into a new order. */
class ReorderExercisesFragment :
    BaseFragment<FragmentReorderExercisesBinding>(FragmentReorderExercisesBinding::inflate) {

    var provider: ReorderExercisesProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this)[ReorderExercisesViewModel::class.java]
        // The null check keeps a list the view model already holds, for example after a
        // configuration change, from being replaced by the argument again.
        if (viewModel.exercisesList == null) arguments?.getString("currentWorkout")?.let { viewModel.setCurrentWorkoutFromJson(it) }
        provider = ReorderExercisesProvider(this, viewModel)
    }
}

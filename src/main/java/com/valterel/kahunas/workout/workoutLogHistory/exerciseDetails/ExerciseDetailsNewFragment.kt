package com.valterel.kahunas.workout.workoutLogHistory.exerciseDetails

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentExerciseDetailsNewBinding
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.newModels.KIOExercise
import com.google.gson.Gson

/**
 * Shows exercise details from two JSON strings in its arguments, kept in a view model that is
 * handed to a provider.
 */
class ExerciseDetailsNewFragment: BaseFragment<FragmentExerciseDetailsNewBinding>(FragmentExerciseDetailsNewBinding::inflate) {
    var viewModel: ExerciseDetailsNewViewModel? = null
    var provider: ExerciseDetailsNewProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProvider scopes the view model to this fragment, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProvider(this)[ExerciseDetailsNewViewModel::class.java]
        // Gson returns null when the "exercise" argument is absent.
        viewModel?.selectedExercide = Gson().fromJson(arguments?.getString("exercise"), KIOExercise::class.java)
        viewModel?.currentUser = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
        // Created last, so the provider gets a view model with both fields already set.
        provider = ExerciseDetailsNewProvider(this, viewModel)
    }
}

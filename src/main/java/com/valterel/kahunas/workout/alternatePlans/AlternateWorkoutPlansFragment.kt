/*
 * Lists a user's alternate workout plans, with the user passed as JSON under the "user" argument.
 * A provider built from this fragment and its view model refreshes the list on each resume and
 * empties it on destroy.
 */
package com.valterel.kahunas.workout.alternatePlans

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentAlternateWorkoutPlansBinding
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

class AlternateWorkoutPlansFragment :
    BaseFragment<FragmentAlternateWorkoutPlansBinding>(FragmentAlternateWorkoutPlansBinding::inflate) {

    private var provider: AlternateWorkoutPlansProvider? = null
    lateinit var viewModel: AlternateWorkoutPlansViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(AlternateWorkoutPlansViewModel::class.java)
        viewModel.currentUser = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
        // plansList lives on the view model class, not the instance, so it is seeded from the
        // user's plans only while null and otherwise survives fragment recreation.
        if (AlternateWorkoutPlansViewModel.plansList == null) {
            AlternateWorkoutPlansViewModel.plansList = viewModel.currentUser?.workout_plans
        }
        provider = AlternateWorkoutPlansProvider(this, viewModel)
    }

    override fun onResume() {
        super.onResume()
        provider?.refreshList()
    }

    override fun onDestroy() {
        provider?.emptyList()
        super.onDestroy()
    }

}

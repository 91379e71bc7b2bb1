/*
 * Sets the screen up once its view exists. It gets a view model scoped to this fragment, reads the
 * client from the "user" argument's JSON, then creates the provider with both the fragment and the
 * view model.
 */
package com.valterel.kahunas.workout.newFrags.alternatePlans

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentAlternateWorkoutPlansNewBinding
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

/** The programs assigned to a client ("user" argument): pick one to view, or add, edit or delete one. */
class AlternateWorkoutPlansFragmentNew :
    BaseFragment<FragmentAlternateWorkoutPlansNewBinding>(FragmentAlternateWorkoutPlansNewBinding::inflate) {

    var viewModel: AlternateWorkoutPlansViewModelNew? = null
    var provider: AlternateWorkoutPlansProviderNew? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[AlternateWorkoutPlansViewModelNew::class.java]
        // With no "user" argument, Gson is given null text and the user stays null.
        viewModel?.currentUser = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
        provider = AlternateWorkoutPlansProviderNew(this, viewModel)
    }
}

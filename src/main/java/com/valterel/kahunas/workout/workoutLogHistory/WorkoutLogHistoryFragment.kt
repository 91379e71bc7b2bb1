/*
 * Builds the workout log history screen: it parses the "user" argument as JSON into the view
 * model's currentUser, makes the system back button pop this fragment's navigation back stack, and
 * then hands itself and the view model to a WorkoutLogHistoryProvider, which sets up the header,
 * tabs and pager.
 */
package com.valterel.kahunas.workout.workoutLogHistory

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentWorkoutCalendarBinding
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

class WorkoutLogHistoryFragment : BaseFragment<FragmentWorkoutCalendarBinding>(FragmentWorkoutCalendarBinding::inflate) {

    private var provider: WorkoutLogHistoryProvider? = null
    var viewModel: WorkoutLogHistoryViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[WorkoutLogHistoryViewModel::class.java]
        viewModel?.let {
            val gson = Gson()
            // With no "user" argument, userJson is null, Gson then returns null, and currentUser
            // stays null.
            val userJson = arguments?.getString("user")
            it.currentUser = gson.fromJson(userJson, KIOUser::class.java)
        }
        registerBackPressed()
        // This must come after currentUser is set, because the provider's init runs initViewPager,
        // which passes currentUser to the child fragments.
        provider = WorkoutLogHistoryProvider(this, viewModel)
    }

    private fun registerBackPressed() {
        try {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    findNavController().popBackStack()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

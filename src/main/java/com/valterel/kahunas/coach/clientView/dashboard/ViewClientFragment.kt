/*
 * Shows a coach's dashboard for one client and routes each dashboard Section to its screen. The
 * client arrives as JSON in the "user" argument, is parsed into the view model's currentUser, and
 * a ViewClientProvider is built over this fragment and that view model. Several routes pass the
 * current user back out, re-serialized to JSON under "user". The diet, workout and supplement
 * sections are handed to the provider instead. The provider also starts its goal-status work in
 * onStart and stops it in onStop.
 */
package com.valterel.kahunas.coach.clientView.dashboard

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentViewClientBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

class ViewClientFragment: BaseFragment<FragmentViewClientBinding>(FragmentViewClientBinding::inflate) {

    lateinit var viewModel: ViewClientViewModel
    /**
     * Stays null until onViewCreated, so every provider?. call before then does nothing.
     */
    var provider: ViewClientProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(this).get(ViewClientViewModel::class.java)
        // A missing "user" argument gives getString null, and Gson returns null for null input, so
        // currentUser can be null. Later code reads it only through ?. or passes the null on.
        viewModel.currentUser.value = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
        provider = ViewClientProvider(this, viewModel)
    }

    /**
     * Sections not matched below fall to else and do nothing.
     */
    fun navigateToSection(section: Section) {
        when (section) {
            Section.DailyCheckIns -> {
                context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_viewDailyCheckInsFragment, bundleOf(Pair("user", Gson().toJson(viewModel.currentUser.value))))
            }
            Section.CheckIns -> {
                context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_clientCheckInsFragment, bundleOf(Pair("user", Gson().toJson(viewModel.currentUser.value))))
            }
            Section.DietPlans -> {
                provider?.openDietPlan()
            }
            Section.WorkoutPlans -> {
                provider?.openWorkoutPlan()
            }
            Section.Cardio -> {
                // Cardio and Notes share openNotes and differ only in which user field and which
                // Section they pass.
                openNotes(viewModel.currentUser.value?.cardio_notes, Section.Cardio)
            }
            Section.SupplementPlans -> {
                provider?.openSupplementPlan()
            }
            Section.Goal -> {
                context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_goalViewFragment, bundleOf(Pair("user", Gson().toJson(viewModel.currentUser.value))))
            }
            Section.Notes -> {
                openNotes(viewModel.currentUser.value?.coach_notes, Section.Notes)
            }
            Section.InitQnA -> {
                // With a null user, the check-in gets an empty uuid and a null user_uuid rather
                // than failing here.
                val user = viewModel.currentUser.value
                // The initial questionnaire is shown as a check-in built from the client's form
                val checkIn = KIOCheckIn(
                    uuid = user?.questionnaire_form_id?:"",
                    user_uuid = user?.uuid
                )

                // This route sends the check-in and an isQnA flag but no "user" key, unlike the
                // other user-specific routes.
                context?.getActivity()?.topNavController()?.navigateTo(
                    R.id.action_viewClientFragment_to_viewCheckInContainerFragment,
                    bundleOf(
                        Pair("checkIn", Gson().toJson(checkIn)),
                        Pair("isQnA", true)
                )
            )

            }
            Section.Vault -> {
                context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_vaultViewFragment)
            }
            Section.VideoLib -> {
                // DataManager.useOldApi chooses between the older video library screen and the
                // exercise screen. Only the exercise screen gets the header and item-click flags,
                // with the keys spelled exactly as the destination reads them.
                if (DataManager.useOldApi) {
                    context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_videoLibFragment)
                } else {
                    context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_exercisefragment,
                        bundleOf(
                            Pair("showheader", true),
                            Pair("disabelitemclick", true)
                        ))
                }
            }

            Section.Calendar -> {
                context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_calendarMainFragment, bundleOf(Pair("user", Gson().toJson(viewModel.currentUser.value))))
            }
            else -> {}
        }
    }

    /**
     * Null or empty text opens the editor, and any other text opens the read-only viewer, both
     * with the same four arguments. For example, coach_notes "" goes to the editor with text "",
     * while "Rest Sunday" goes to the viewer.
     */
    private fun openNotes(text: String?, type: Section) {
        if (text.isNullOrEmpty()) {
            context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_editTextFragment, bundleOf(
                Pair("text", text),
                Pair("title", type.title),
                Pair("type", type),
                Pair("user", (Gson().toJson(viewModel.currentUser.value)))
            ))
        } else {
            context?.getActivity()?.topNavController()?.navigateTo(R.id.action_viewClientFragment_to_textViewFragment, bundleOf(
                    Pair("text", text),
                    Pair("title", type.title),
                    Pair("type", type),
                    Pair("user", (Gson().toJson(viewModel.currentUser.value)))
                ))
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the provider's goal-status work runs only while the fragment is
        // started.
        provider?.checkClientGoalStatus()
    }

    override fun onStop() {
        super.onStop()
        // Stops what onStart began, so it does not continue after the fragment leaves the screen.
        provider?.stopClientGoalStatus()
    }
}

/*
 * Shows one diet, workout or supplement plan, deciding after a delayed transition job which
 * section, plan JSON and user JSON to hand to the view model. A back stack Bundle observed in
 * onViewCreated can supply those values, and the fragment arguments fill in whatever it did not.
 * Once the view model holds its state, the fragment either restores saved state or saves the new
 * state. The provider is created last, so it always receives a populated view model.
 */
package com.valterel.kahunas.viewPlanContainer

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentViewPlansContainerBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

class ViewPlanContainerFragment : BaseFragment<FragmentViewPlansContainerBinding>(FragmentViewPlansContainerBinding::inflate) {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the instance lasts beyond a view
     * recreation while the fragment stays alive.
     */
    lateinit var viewModel : ViewPlanContainerViewModel
    var disableBackButton: Boolean = false

    private var plan: String? = null
    private var currentUser: String? = null
    private var planSection: Section? = null
    private var provider: ViewPlanContainerProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[ViewPlanContainerViewModel::class.java]
        try {
            with(Extensions) {
                // The Bundle comes from the top navigation controller's current back stack entry.
                // Values it delivers before the delayed job runs take precedence over the
                // arguments read there.
                context?.getActivity()?.topNavController()
            }?.currentBackStackEntry?.savedStateHandle?.getLiveData<Bundle>("backstackbundle")
                ?.observe(viewLifecycleOwner) { bundle ->
                    this.planSection = bundle?.getSerializable("plansSection") as? Section
                    // Only a non-null plan replaces the field, but the user field is overwritten
                    // even when the Bundle has no "user".
                    bundle?.getString("plan")?.let {
                        plan = it
                    }
                    currentUser = bundle?.getString("user")
                }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        
        runDelayedJobOfTransition(500) {
            disableBackButton = arguments?.getBoolean("disableBack", false) ?: false

            binding?.headerView?.backButton?.visibility = if (disableBackButton.not()) View.VISIBLE else View.GONE

            // The type must be set before setCurrentPlanFromJson, which returns without parsing
            // when the type is not one of the three plan sections.
            planSection?.let {
                viewModel.type = it
            } ?: run {
                viewModel.type = arguments?.getSerializable("plansSection") as? Section
            }

            plan?.let {
                viewModel.setCurrentPlanFromJson(it)
            } ?: run {
                val planJson = arguments?.getString("plan")
                if (planJson != null) {
                    viewModel.setCurrentPlanFromJson(planJson)
                }
            }

            currentUser?.let {
                viewModel.currentUser = Gson().fromJson(it, KIOUser::class.java)
            } ?: run {
                viewModel.currentUser = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
            }
            // If neither source produced a plan, the last saved plan, type, tab and settings are
            // restored; otherwise the state just built is persisted.
            if (viewModel.currentPlan.value == null) {
                viewModel.fetchData()
            } else {
                viewModel.saveData()
            }

            if (DataManager.shared.currentUser?.isClient == true) {
                if (viewModel.type == Section.WorkoutPlans) {
                    // Elvis binds tighter than the comparison, so a missing list counts as 0. For
                    // example, two workout plans show the button, while one or none leave it
                    // hidden.
                    if (viewModel.currentUser?.workout_plans?.size ?: 0 > 1) {
                        binding?.headerView?.otherPlansButton?.visibility = View.VISIBLE
                    }
                }
            }

            provider = ViewPlanContainerProvider(this, viewModel)


        }
    }

    /**
     * Hidden when the view is destroyed so the button never carries over; it is shown again only
     * when the delayed job runs after the next view creation.
     */
    override fun onDestroyView() {
        binding?.headerView?.otherPlansButton?.visibility = View.GONE
        super.onDestroyView()
    }
}

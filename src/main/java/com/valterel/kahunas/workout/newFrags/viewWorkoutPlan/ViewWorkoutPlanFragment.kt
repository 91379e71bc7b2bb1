/*
 * Shows one workout plan. On view creation it resets the fragment's view model and collects the
 * plan id, a user serialized as JSON and a plan section from the top navigation back-stack entry's
 * saved state, falling back to the fragment arguments. After a 500 ms transition delay it passes
 * the view model and the activity-scoped day view model to ViewWorkoutPlanProvider and calls init,
 * which then drives the screen.
 */
package com.valterel.kahunas.workout.newFrags.viewWorkoutPlan

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentViewWorkoutPlanBinding
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.workout.newFrags.viewWorkoutDay.WorkoutDayViewModel
import com.google.gson.Gson
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ViewWorkoutPlanFragment : BaseFragment<FragmentViewWorkoutPlanBinding>(
    FragmentViewWorkoutPlanBinding::inflate
), KoinComponent {
    var viewModel: ViewWorkoutPlanViewModel? = null
    var provider: ViewWorkoutPlanProvider? = null
    val gson: Gson by inject()
    var isFirsStart = true
    private val workoutDayViewModel: WorkoutDayViewModel by activityViewModel()
    private var planSection: Section? = null
    private var currentUser: String? = null
    private var planuuid: String? = null
    var childFragManager: FragmentManager? = null
    private var disableBackButton = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A view model scoped to this fragment can outlive its view, so the plan id, user and plan
        // LiveData are cleared to keep values from an earlier view out of this one.
        viewModel = ViewModelProvider(this)[ViewWorkoutPlanViewModel::class.java]
        viewModel?.currentPlanUUID = null
        viewModel?.currentUser = null
        viewModel?.currentPlan = MutableLiveData()
        childFragManager = childFragmentManager

        // The flag is set only when the key exists; otherwise the view model's current value
        // stays.
        if(arguments?.containsKey("workoutcalendarevent")==true){
            viewModel?.isWorkoutCalendarEvent=arguments?.getBoolean("workoutcalendarevent")
        }

        try {
            // Each step is a safe call, so any null in the chain means no observer is added;
            // exceptions are printed and ignored.
            context?.let { Extensions.getActivity(it) }
                ?.let { Extensions.topNavController(it) }
                ?.currentBackStackEntry?.savedStateHandle?.getLiveData<Bundle>("backstackbundle")
                ?.observe(viewLifecycleOwner){
                    planSection = it?.getSerializable("plansSection") as? Section
                    // The plan id is overwritten only by a non-null value, while the user is
                    // overwritten even with null.
                    it?.getString("planuuid")?.let {planuuid=it}
                    currentUser = it?.getString("user")
                }
        }catch (e:Exception){
            e.printStackTrace()
        }
        disableBackButton = arguments?.getBoolean("disableBack",false)?:false
        binding?.headerView?.backBtn?.visibility = if(arguments?.getBoolean("disableBack",false)==true)View.GONE else View.VISIBLE

        // The observer may fill planuuid and currentUser before this runs; values it has delivered
        // by then win over the arguments.
        runDelayedJobOfTransition(500) {
            if(planuuid!=null){
                viewModel?.currentPlanUUID= planuuid
            }else{
                arguments?.getString("planuuid")?.let { viewModel?.currentPlanUUID=it }
            }

            if(currentUser!=null){
                viewModel?.currentUser=gson.fromJson(currentUser,KIOUser::class.java)
            }else{
                arguments?.getString("user")?.let { viewModel?.currentUser=gson.fromJson(it,KIOUser::class.java) }
            }
            // The provider exists only after this delayed job, so it is null before then.
            provider = ViewWorkoutPlanProvider(
                this,
                viewModel,
                workoutDayViewModel,
            )
            provider?.init()
        }
    }

    override fun onStop() {
        showProgress(false)
        super.onStop()
    }
}

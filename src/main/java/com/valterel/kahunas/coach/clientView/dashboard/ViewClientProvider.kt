/*
 * Drives a coach's dashboard for one client: it reloads the client from the server, keeps the
 * client's goal countdown running, and routes taps to plan, logbook and chat screens. The init
 * block creates a ViewClientPresenter and subscribes it to the view model's currentUser. It then
 * starts a reload and sets the chat button's visibility. A reload merges the response into the
 * current user and writes the result back to currentUser, which pushes it to the presenter through
 * that observer. Each navigation method reads the current user, serializes it with Gson into a
 * Bundle and navigates through the activity's top nav controller, doing nothing if the context,
 * activity or controller is null.
 */
package com.valterel.kahunas.coach.clientView.dashboard

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.activity.ChannelListActivity
import com.valterel.kahunas.chat.newChat.data.ChatNavType
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.checkIn.ClientGoalMonitor
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ViewClientProvider(var controller: ViewClientFragment, var viewModel: ViewClientViewModel) {

    /**
     * Rebuilt on every saveCoachGoalCountdown call; it stays null until a load succeeds, or if the
     * presenter has no goalCountDownView.
     */
    private var goalMonitor: ClientGoalMonitor? = null
    var presenter: ViewClientPresenter? = null

    init {
        // Must come before the calls below, because they all go through presenter?. and would
        // silently do nothing while it is null.
        presenter = ViewClientPresenter(controller)

        initTargets()
        loadData()
        checkAndHideChatBtn()
    }

    private fun initTargets() {
        // Reading viewLifecycleOwner needs the fragment's view to exist already, so this provider
        // must be built after the view is created.
        viewModel.currentUser.observe(controller.viewLifecycleOwner) { user ->
            presenter?.setUser(user)
        }
    }

    fun loadData() {

        CoroutineScope(Dispatchers.Main).launch {
            // Without a uuid the coroutine ends before the loading container is shown, so nothing
            // is requested.
            val uuid = viewModel.currentUser.value?.uuid ?: return@launch

            presenter?.showLoadingContainer()
            ApiClient.client(uuid, object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    // The local user is turned into a JSON tree, combined with the response's data
                    // object by concatJSONS, and parsed back into a new KIOUser.
                    val userJson = Gson().toJsonTree(viewModel.currentUser.value).asJsonObject
                    val mergedJson = ApiHelper().concatJSONS(userJson, response?.data?.asJsonObject)
                    val client = Gson().fromJson(mergedJson, KIOUser::class.java)
                    // Runs before currentUser is assigned, so the presenter's countdown flag is
                    // already set when the observer passes the new user to setUser.
                    saveCoachGoalCountdown(client.goal_countdown, client.goal_title)
                    viewModel.currentUser.value = client
                    presenter?.hideLoadingContainer()
                }

                // On failure currentUser keeps its previous value; only the loading container is
                // hidden.
                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    presenter?.hideLoadingContainer()
                }
            })
        }
    }

    fun openDietPlan() {
        // A null nutrition_logger counts as false.
        val isNutritionLogger = viewModel.currentUser.value?.nutrition_logger == true
        if (isNutritionLogger) {
            val bundle = Bundle()
            val dietPlanId = viewModel.currentUser.value?.diet_plan_id
            // Without a diet plan id the "plan" key is left out, but the diet plan screen still
            // opens with just the user.
            if (dietPlanId != null) {
                val dietPlan = KIODietPlan()
                dietPlan.id = dietPlanId
                dietPlan.name = viewModel.currentUser.value?.dietplanName
                bundle.putString("plan", Gson().toJson(dietPlan))
            }
            bundle.putString("user", Gson().toJson(viewModel.currentUser.value))
            controller.context?.let { context ->
                context.getActivity()?.let { activity ->
                    activity.topNavController()?.let { navController ->
                        navController.navigateTo(
                            R.id.action_viewClientFragment_to_CoachDietPlanFragment,
                            bundle
                        )
                    }
                }
            }
        } else {
            val dietPlan = KIODietPlan()
            dietPlan.id = viewModel.currentUser.value?.diet_plan_id
            dietPlan.name = viewModel.currentUser.value?.dietplanName
            // Outside the nutrition logger path a plan id is required; otherwise only an alert is
            // shown.
            if (dietPlan.id != null) {
                openPlan(Gson().toJson(dietPlan), Section.DietPlans)
            } else {
                showNoPlanMessage()
            }
        }
    }

    fun openWorkoutPlan() {
        // A global flag chooses between the legacy workout flow and openWorkoutPlanNew.
        if (DataManager.useOldApi) {
            val workoutPlan = viewModel.currentUser.value?.currentWorkoutPlan
            // Legacy flow: an existing plan opens the plan container, no plan opens the workout
            // logbook, and with no context nothing happens.
            when {
                workoutPlan != null -> openPlan(Gson().toJson(workoutPlan), Section.WorkoutPlans)
                controller.context != null -> {
                    controller.context!!.getActivity()?.let { activity ->
                        activity.topNavController()?.let { navController ->
                            navController.navigateTo(
                                R.id.action_viewClientFragment_to_workoutLogbookFragment, bundleOf(
                                    "user" to Gson().toJson(viewModel.currentUser.value)
                                )
                            )
                        }
                    }
                }
            }
        } else {
            openWorkoutPlanNew()
        }
    }

    fun openSupplementPlan() {
        val supplementPlan = KIOSupplementPlan()
        supplementPlan.id = viewModel.currentUser.value?.supplement_plan_id
        supplementPlan.name = viewModel.currentUser.value?.supplementplanName
        // Same rule as the non-logger diet path: with no supplement plan id, only the alert is
        // shown.
        if (supplementPlan.id != null) {
            openPlan(Gson().toJson(supplementPlan), Section.SupplementPlans)
        } else {
            showNoPlanMessage()
        }
    }

    private fun showNoPlanMessage() {
        // Uses the fragment's activity, so no alert appears once the fragment is detached.
        controller.activity?.let {
            it.showAlert(
                null,
                "No Plan added",
                "Ok",
                { _, _ -> }
            )
        }
    }

    private fun openPlan(plan: String, type: Section) {
        val bundle = Bundle()
        // The destination reads the keys "plansSection", "plan" (a plan as JSON) and "user" (the
        // client as JSON).
        bundle.putSerializable("plansSection", type)
        bundle.putString("plan", plan)
        bundle.putString("user", Gson().toJson(viewModel.currentUser.value))
        controller.context?.let { context ->
            context.getActivity()?.let { activity ->
                activity.topNavController()?.let { navController ->
                    navController.navigateTo(
                        R.id.action_viewClientFragment_to_viewPlanContainerFragment,
                        bundle
                    )
                }
            }
        }
    }

    internal fun saveCoachGoalCountdown(goalCountdown: String?, goalTitle: String?) {
        // True only for a non-null, non-empty value. For example, "" gives false but is still
        // saved below, because it is not null.
        presenter?.isClientHasGoalCountDown =
            goalCountdown != null && goalCountdown.isNotEmpty()

        if (goalCountdown != null) {
            DataManager.shared.saveClientGoalCountdown(goalCountdown)
        }
        goalMonitor = presenter?.goalCountDownView?.let { ClientGoalMonitor(it, goalTitle) }

        // Each load therefore reschedules a status update on the monitor that was just built.
        checkClientGoalStatus()
    }

    fun checkClientGoalStatus() {
        // The work is deferred through runDelayedJobOfTransition, so the flag is read when the job
        // runs, not when it is scheduled.
        controller.runDelayedJobOfTransition {
            if (presenter?.isClientHasGoalCountDown == true) {
                goalMonitor?.updateGoalStatus()
            }
        }
    }

    fun stopClientGoalStatus() {
        if (goalMonitor != null) {
            goalMonitor?.stopGoalCountdownTimer()
        }
    }

    fun openWorkoutPlanNew() {
        // With no new-API workout plan the uuid falls back to an empty string, and the workout
        // plan screen still opens.
        openPlanNew(viewModel.currentUser.value?.currentWorkoutPlanNew?.uuid ?: "", Section.WorkoutPlans)
    }

    fun navigateToMessageList(user: KIOUser) {
        // Uses the user passed in rather than the view model's value, and opens the chat as a
        // direct coach-to-user channel.
        controller.context?.let {
            ChannelListActivity.start(
                it,
                user.uuid,
                ChatNavType.COACH_DIRECT_USER.value
            )
        }
    }

    private fun openPlanNew(plan: String, type: Section) {
        val bundle = Bundle()
        // The destination reads "planuuid" and "user"; here the user travels as a JSON string.
        bundle.putString("planuuid", plan)
        bundle.putSerializable("user", Gson().toJson(viewModel.currentUser.value))
        controller.context?.let { context ->
            context.getActivity()?.let { activity ->
                activity.topNavController()?.let { navController ->
                    navController.navigateTo(
                        R.id.action_viewClientFragment_to_viewWorkoutPlanFragment,
                        bundle
                    )
                }
            }
        }
    }

    private fun checkAndHideChatBtn() {
        // Runs only from init, so it sees the user as it was before loadData replaced it.
        val assignedTo = viewModel.currentUser.value?.assign_to
        // When assign_to is null or empty the button keeps whatever visibility it already had.
        if (!assignedTo.isNullOrEmpty()) {
            // show the chat button only when the client is assigned to the current coach
            if (assignedTo != DataManager.shared.currentUser?.uuid) {
                presenter?.getChatBtn()?.visibility = View.GONE
            } else {
                presenter?.getChatBtn()?.visibility = View.VISIBLE
            }
        }
    }

}

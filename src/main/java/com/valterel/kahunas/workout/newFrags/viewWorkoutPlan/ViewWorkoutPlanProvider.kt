/*
 * Runs the workout plan screen. It wires the presenter's buttons to navigation and API calls,
 * loads the user's assigned programs and the selected plan, and handles logging, editing,
 * replicating and deleting that plan. init must run first, because it creates the presenter that
 * every listener and update goes through. Results from ApiClient callbacks go into the view
 * model's currentPlan or replicatedPlan, and from there to the presenter or to an edit screen; the
 * two main loads are wrapped as suspend calls. Selection state is shared with other screens
 * through DataManager keys such as selectedWorkoutPlanID, preparedDay plus a plan uuid, and the
 * LogWorkoutNew entries.
 */
package com.valterel.kahunas.workout.newFrags.viewWorkoutPlan

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.LogWorkoutActivity
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.logLargeString
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.logWorkoutNew.LogDataHelper
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.newModels.KIOAssignedProgram
import com.valterel.kahunas.supportingFiles.newModels.KIOPlanType
import com.valterel.kahunas.supportingFiles.newModels.KIOSavedWorkoutPlans
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutPlanNew
import com.valterel.kahunas.supportingFiles.newModels.PreparedNextWorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.ReconfirmEditProgram
import com.valterel.kahunas.supportingFiles.newModels.ReplicateWorkoutProgram
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutPlan
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutViewModelNew
import com.valterel.kahunas.workout.newFrags.viewWorkoutDay.WorkoutDayViewModel
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.RequestBody

/**
 * Holds the fragment, its view model and the day view model. The view model is nullable, so every
 * read of plan, user or uuid state falls back to null-safe defaults such as "" or 0 when it is
 * absent.
 */
class ViewWorkoutPlanProvider(var controller: ViewWorkoutPlanFragment,
     var viewModel: ViewWorkoutPlanViewModel?, private val workoutDayViewModel : WorkoutDayViewModel) {

    /**
     * Created in init and null before that, so listener wiring and plan updates made earlier do
     * nothing.
     */
    private var presenter: ViewWorkoutPlanPresenter? = null
    /**
     * Entry point. It must run once the fragment's view exists, because the listeners and
     * observers here bind to controller.binding and controller.viewLifecycleOwner.
     */
    fun init() {
        presenter = ViewWorkoutPlanPresenter(controller,workoutDayViewModel)

        // check if plan has been replaced
        if (viewModel?.replaceUUID == true) {
            // This is the only place where currentPlanUUID takes the replacement uuid that
            // replaceCurrentPlan stored, so a replacement found during one load takes effect the
            // next time init runs.
            viewModel?.newPlanUUID?.let {
                viewModel?.currentPlanUUID = it
            }
        }
        // The progress indicator stays visible until loadData's finally block, an error branch or
        // the no-program branch hides it.
        controller.showProgress(true)
        // A calendar event skips the assigned-programs list and its dropdown and fetches the plan
        // directly by currentPlanUUID. A null view model also takes this direct path, since null
        // == false is false.
        if (viewModel?.isWorkoutCalendarEvent == false) {
            loadWorkoutPlans()
        } else {
            loadData(false)
        }

        // Listener setup does not wait for the loads above; those finish later on the main
        // dispatcher.
        initTargets()
        checkingBackstack()
        checkForCalendarEvent()
    }

    private fun initTargets() {
        // Pops the top-level nav controller; when popBackStack reports there is nothing to pop,
        // the hosting activity is finished instead.
        presenter?.headerBackBtn?.setOnClickListener {
            controller.context?.getActivity()
                ?.let { fragmentActivity ->
                    fragmentActivity.topNavController()?.let { navController ->
                        if (!navController.popBackStack()) controller.activity?.finish()
                    }
                }
        }

        presenter?.editButton?.setOnClickListener {
            // The menu callback passes true for removal, which leads to a delete confirmation. Any
            // other choice starts the edit flow, which first asks the server how editing this plan
            // must be handled.
            presenter?.showAttachmentsMenu(viewModel?.currentPlan?.value) { removePlan: Boolean ->
                if (removePlan) {
                    dellWorkoutPlan()
                } else {
                    reconfirmWorkoutProgram(viewModel?.currentPlanUUID ?: "")
                }
            }
        }
        // Goes to the same destination as headerAltPlans, with the user passed as a JSON string
        // under "user".
        presenter?.addButton?.setOnClickListener {

            val bundle = Bundle()
            bundle.putSerializable("user", controller.gson.toJson(viewModel?.currentUser))
            controller.context?.getActivity()?.let { fragmentActivity ->
                fragmentActivity.topNavController()?.let { navController ->
                    navController.navigateTo(
                        R.id.action_viewWorkoutPlanFragment_to_alternateWorkoutPlansFragmentNew,
                        bundle
                    )
                }
            }
        }
        presenter?.headerLogBookBtn?.setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("user", controller.gson.toJson(viewModel?.currentUser))
            controller.context?.getActivity()?.let { fragmentActivity ->
                fragmentActivity.topNavController()?.let { navController ->
                    navController.navigateTo(
                        R.id.action_viewWorkoutPlanFragment_to_workoutCalendarFragment,
                        bundle
                    )
                }
            }
        }
        presenter?.headerAltPlans?.setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("user", controller.gson.toJson(viewModel?.currentUser))
            controller.context?.getActivity()?.let { fragmentActivity ->
                fragmentActivity.topNavController()?.let { navController ->
                    navController.navigateTo(
                        R.id.action_viewWorkoutPlanFragment_to_alternateWorkoutPlansFragmentNew,
                        bundle
                    )
                }
            }
        }

        // isFirsStart is set before branching. Plan types other than the three listed do nothing.
        presenter?.logWorkoutBtn?.setOnClickListener {
            controller.isFirsStart = true
            when (viewModel?.planType) {
                KIOPlanType.Simple.value, KIOPlanType.PDF.value -> {
                    // Simple and PDF plans are logged as free-form workouts, so the flow first
                    // checks for an unfinished saved workout and then offers this plan's saved
                    // workouts.
                    checkForSavedPlans()
                }
                KIOPlanType.Detailed.value -> {
                    // The selected tab index is used for both the day fragments and workout_days,
                    // so tab i must show day i. Without a presenter it falls back to tab 0.
                    val selectedDay = presenter?.selectedPositionTab ?: 0
                    // Skips a tab index beyond the created fragments; for example, index 2 with
                    // only two fragments does nothing.
                    if ((presenter?.fragments?.size ?: 0) > selectedDay) {
                        val dayFragment = presenter?.fragments?.get(selectedDay)
                        val currentDay =
                            viewModel?.currentPlan?.value?.workout_plan?.workout_days?.get(
                                selectedDay
                            )
                        // If the day or the fragment is missing, nothing starts. Otherwise the day
                        // fragment receives the whole plan, the activity, the number of day
                        // fragments and the tab index.
                        if (currentDay != null && dayFragment != null) {
                            dayFragment.startWorkout(currentDay, viewModel?.currentPlan?.value?.workout_plan, controller.requireActivity() as AppCompatActivity, presenter?.fragments?.size ?: 0, selectedDay)
                        }
                    }
                }
            }
        }
        controller.binding?.programOverviewContainer?.setOnClickListener {
            presenter?.showProgramOverviw()
        }
        // Keeps planType in step with the loaded plan's type id, which is what the log button
        // branches on. A plan without a type sets it to null, and then no branch runs.
        viewModel?.currentPlan?.observe(controller.viewLifecycleOwner) { plan ->
            viewModel?.planType = plan?.workout_plan?.type?.id
        }
        // Retry always reloads the assigned-programs list, even on a calendar-event screen that
        // first loaded the plan directly.
        controller.binding?.noConnectionError?.retryButton?.setOnClickListener {
            loadWorkoutPlans()
        }
    }
    /**
     * Only asks for confirmation. The request is sent by removeWorkoutPlan from the Delete button,
     * and Cancel just closes the dialog.
     */
    private fun dellWorkoutPlan() {
        controller.activity?.let {
            it.showAlert(
                "Delete this workout Program?",
                "Once deleted, you will not be able to recover this plan",
                "Delete",
                { di: DialogInterface, which: Int ->
                    this.removeWorkoutPlan()
                    di.dismiss()
                }, null,
                null,
                "Cancel", { di: DialogInterface, which: Int ->
                    di.dismiss()
                })
        }
    }

    private fun removeWorkoutPlan() {
        println("PLAN_UUID_CHECK ${viewModel?.currentPlanUUID}")
        // Without a currentPlanUUID no request is made, and the confirming dialog simply closes.
        viewModel?.currentPlanUUID?.let {
            ApiClient.dellWorkoutPlan(it, object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    println("RESPONS_OF_DELL_WORKOUT_PROGRAM ${response}")
                    // On success the screen is left through the activity's back handling; the
                    // response content is only printed.
                    controller.activity?.onBackPressed()
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    println("ERROR_OF_DELL_WORKOUT_PROGRAM ${message}")
                    controller.activity?.let {
                        it.showFailureMessage(message)
                    }
                }

            })
        }
    }

    /**
     * Hides progress first, because this is reached from loadData's success path as well as from
     * dialog buttons. replicatedPlan true edits the copy made by replicateWorkoutProgram; any
     * other value edits the current plan. Types other than Detailed, Simple and PDF do nothing.
     */
    private fun editWorkoutPlan(replicatedPlan: Boolean?) {
        controller.showProgress(false)
        var plan =
            if (replicatedPlan == true) viewModel?.replicatedPlan?.value as? KIOWorkoutPlanNew else viewModel?.currentPlan?.value
        when (plan?.workout_plan?.type?.id) {
            KIOPlanType.Detailed.value -> {
                // Detailed editing receives the whole plan wrapper, the matching uuid and the
                // current user. The uuid is the replica's for a copy and currentPlanUUID
                // otherwise.
                if (replicatedPlan == true) navigateToEditDetailedPlan(
                    plan,
                    viewModel?.replicatedPlanUUID,
                    viewModel?.currentUser
                ) else navigateToEditDetailedPlan(plan, viewModel?.currentPlanUUID, viewModel?.currentUser)
            }
            KIOPlanType.Simple.value -> {
                // The Simple and PDF editors receive only the inner workout_plan, with no separate
                // uuid or user.
                plan?.workout_plan?.let {
                    navigateToEditPlan(
                        it, Section.WorkoutPlans,
                        R.id.editSimplePlanNewFragment,
                    )
                }
            }
            KIOPlanType.PDF.value -> {
                plan?.workout_plan?.let {
                    navigateToEditPlan(
                        it, Section.WorkoutPlans,
                        R.id.editDocumentPlanNewFragment,
                    )
                }
            }
        }
    }

    /**
     * Plan and user are passed as JSON strings, so the edit screen must parse them with a
     * compatible Gson setup; planuuid may be null.
     */
    private fun navigateToEditDetailedPlan(plan: Any?, planUUID: String?, currentUser: KIOUser?) {
        val bundle = Bundle()
        bundle.putSerializable("plan", controller.gson.toJson(plan))
        bundle.putString("planuuid", planUUID)
        bundle.putString("user", controller.gson.toJson(currentUser))
        controller.context?.getActivity()?.let { fragmentActivity ->
            fragmentActivity.topNavController()?.let { navController ->
                navController.navigateTo(
                    R.id.editDetailedPlanNewFragment,
                    bundle,
                )
            }
        }
    }

    private fun navigateToEditPlan(
        plan: Any?,
        type: Section,
        fragmentID: Int,
    ) {
        // Always sends forClient false, and the given section as a Serializable value alongside
        // the plan JSON.
        val bundle = Bundle()
        bundle.putSerializable("type", type)
        var planJson = controller.gson.toJson(plan)
        bundle.putString("plan", planJson)
        bundle.putBoolean("forClient", false)

        controller.context?.getActivity()?.let { fragmentActivity ->
            fragmentActivity.topNavController()?.let { navController ->
                navController.navigateTo(
                    fragmentID,
                    bundle,
                )
            }
        }
    }

    /**
     * Hides any earlier connection error first. With a current user it fetches that user's
     * assigned programs and fills the plan dropdown; without one it falls back to loading
     * currentPlanUUID directly.
     */
    private fun loadWorkoutPlans() {
        presenter?.handleVisibilityOfConnection(show = false)

        if (viewModel?.currentUser != null) {
            // Tied to the view's lifecycle, so the result is dropped if the view is destroyed. The
            // callback-based call runs inside Dispatchers.IO, and the rest continues on the
            // scope's main dispatcher.
            controller.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val response: ApiResponse? = withContext(Dispatchers.IO) {
                        loadWorkoutPlansSuspended()
                    }
                    if (response?.data != null) {
                        // The message match ignores case. In this branch the user sees the
                        // no-workout dialog plus the add and calendar buttons.
                        if ((response?.message ?: "").contains(
                                "No workout program is assigned to user",
                                true
                            ) || response?.data == null
                        ) {
                            controller.showProgress(false)
                            showNoAssignedPlanMsg(
                                response?.message ?: ""
                            )
                            presenter?.viewAddPLanButton()
                            presenter?.viewCalendarButton()
                            // cancel() here cancels the job of this launched coroutine.
                            cancel()
                        }

                        val assignedPlans =
                            controller.gson.fromJson(
                                response?.data,
                                KIOAssignedProgram::class.java
                            )

                        // Runs before the dropdown is built. If the current plan is missing, it is
                        // flagged as replaced and the first assigned plan becomes the saved
                        // selection.
                        assignedPlans?.let { plans ->
                            replaceCurrentPlan(
                                assignedPlans = plans
                            )
                        }
                        assignedPlans?.assigned_program?.let {
                            // Publishes the list through a static on KIOUser for other screens.
                            KIOUser.workout_plans_New = it
                            viewModel?.plansListNew = it
                            // The dropdown preselects the plan whose uuid equals the saved
                            // selectedWorkoutPlanID. For example, with plans A, B and C and the
                            // saved id of C, index becomes 2. With no match it stays 0, and with
                            // duplicate uuids the last match wins because the loop keeps
                            // overwriting index.
                            val currentPrefPlan =
                                DataManager.shared.getSavedString("selectedWorkoutPlanID")
                            var index = 0
                            val titlesList = ArrayList<String?>()
                            viewModel?.plansListNew?.forEachIndexed { position, plan ->
                                titlesList.add(plan?.title)
                                if (plan?.uuid == currentPrefPlan) {
                                    index = position
                                }
                            }
                            println("CATCH_PLAN_IN_PLANS ${index} ||| ${titlesList.getOrNull(index)}")
                            // Picking a plan saves it as the selection, makes it current and
                            // reloads it; loadData is what refreshes the rest of the screen.
                            presenter?.setupInputDropdown(titlesList, index) { position: Int ->
                                val tappedPlan = viewModel?.plansListNew?.get(position)
                                saveSelectedPlanData(tappedPlan?.title, tappedPlan?.uuid)
                                viewModel?.currentPlanUUID = tappedPlan?.uuid
                                loadData(false)
                            }
                        }
                    } else {
                        // A response without data is shown as a connection problem; progress is
                        // left to other paths.
                        presenter?.handleVisibilityOfConnection(show = true)
                    }
                } catch (e: Exception) {
                    // Reached for thrown errors, including the Exception that
                    // loadWorkoutPlansSuspended raises from onFailure with the server's message.
                    controller.showProgress(false)
                    presenter?.handleVisibilityOfConnection(show = true)
                    controller.activity?.let {
                        it.showFailureMessage(e.message)
                    }
                }
            }
        } else {
            loadData(false)
        }
    }

    /**
     * Wraps the callback-style getAssignedProgram in a suspend call. onResponse resumes with the
     * response, and onFailure resumes with an Exception carrying the failure message. A
     * continuation may be resumed only once, so the callback must deliver exactly one result.
     */
    private suspend fun loadWorkoutPlansSuspended(): ApiResponse? =
        suspendCoroutine { continuation ->
            val onResponseCallback = object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    continuation.resume(response)
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    continuation.resumeWithException(Exception(message))
                }
            }
            viewModel?.currentUser?.uuid?.let {
                ApiClient.getAssignedProgram(
                    it,
                    onResponseCallback,
                )
            }
        }

    /**
     * The title and text come from string resources, and the single Ok button only dismisses the
     * dialog.
     */
    private fun showNoAssignedPlanMsg(message: String) {
        controller.activity?.let {
            it.showAlert(
                controller.context?.resources?.getString(R.string.no_workout_dialog_title),
                controller.context?.resources?.getString(R.string.no_workout_dialog_message),
                "Ok",
                { dialog, _ ->
                    dialog.dismiss()
                },
            )
        }
    }

    /**
     * Detects that the plan the screen was opened for is no longer assigned. If currentPlanUUID
     * matches none of the assigned programs, the first one is marked as the replacement and saved
     * as this user's selection. An empty list changes nothing.
     */
    private fun replaceCurrentPlan(assignedPlans: KIOAssignedProgram) {
        val assignedPlan =
            assignedPlans.assigned_program?.firstOrNull { it?.uuid == viewModel?.currentPlanUUID }
        if (assignedPlan == null) { // Plan has been replaced
            assignedPlans.assigned_program?.firstOrNull()?.let {
                viewModel?.replaceUUID = true
                viewModel?.newPlanUUID = it.uuid
                DataManager.shared.saveSelectedWorkoutPlan(it.title, it.uuid, viewModel?.currentUser?.uuid)
            }
        }
    }

    /**
     * Fetches one plan by uuid and stores it. replicatedPlan true reads replicatedPlanUUID and
     * hands the result to editWorkoutPlan(true). Otherwise it reads currentPlanUUID, stores the
     * plan as currentPlan and gives it to the presenter.
     */
    fun loadData(replicatedPlan: Boolean?) {
        // Bound to the fragment's lifecycle rather than the view's, unlike loadWorkoutPlans.
        controller.lifecycleScope.launch {
            try {
                val response: ApiResponse? = withContext(Dispatchers.IO) {
                    loadDataSuspend(replicatedPlan)
                }

                if (response?.data != null) {
                    val plan = controller.gson.fromJson(
                        response?.data,
                        KIOWorkoutPlanNew::class.java
                    )

                    // Kotlin groups this as (size ?: 0) > 0, because the elvis operator binds
                    // tighter than the comparison. A plan with no days, or no plan at all, gets an
                    // empty day title.
                    val day =
                        if (plan?.workout_plan?.workout_days?.size ?: 0 > 0) plan?.workout_plan?.getWorkoutDayTitle(
                            0
                        )
                        else ""
                    // Seeds this plan's next-workout pointer at day index 0 with the first day's
                    // title, but only when the stored string is empty. An existing pointer is
                    // kept, and a null result also skips the seed.
                    val savedPreparedWorkout =
                        DataManager.shared.getSavedString("preparedDay" + plan?.workout_plan?.uuid)
                    if (savedPreparedWorkout?.isEmpty() == true) {
                        val preparedNextDay =
                            PreparedNextWorkoutDay(
                                plan?.workout_plan?.uuid,
                                day,
                                0,
                                plan?.workout_plan?.title ?: ""
                            )
                        DataManager.shared.saveString(
                            controller.gson.toJson(preparedNextDay),
                            "preparedDay" + plan?.workout_plan?.uuid,
                        )
                    }
                    // Records the plan as the dashboard's active plan; a plan without a uuid
                    // stores "".
                    DataManager.shared.saveString(
                        plan?.workout_plan?.uuid
                            ?: "",
                        "active_currentworkoutplan_for_dashboard",
                    )
                    // Runs before the plan is published, so the presenter and observers see the
                    // default weight unit already applied.
                    plan?.setDefaultWeightUnit()
                    println("WORKOUT_PLAN_UUID ${plan}")
                    // Publishing to currentPlan also updates planType through the observer set in
                    // initTargets.
                    if (replicatedPlan == true) {
                        viewModel?.replicatedPlan?.value = plan
                        editWorkoutPlan(true)
                    } else {
                        viewModel?.currentPlan?.value = plan
                        presenter?.setPlan(plan)
                    }
                } else {
                    // A response without data shows the connection error, and finally still hides
                    // progress.
                    presenter?.handleVisibilityOfConnection(show = true)
                }
            } catch (e: Exception) {
                // A failure shows both the connection error view and a message. In calendar-event
                // mode, dismissing the message leaves the screen.
                e.printStackTrace()
                presenter?.handleVisibilityOfConnection(show = true)
                handleProgramNotFoundError(e.message)
            } finally {
                controller.showProgress(false)
            }
        }
    }

    /**
     * Only calendar-event screens get a dismiss callback, which pops back if the fragment is still
     * added. Other screens show the failure message without navigating.
     */
    private fun handleProgramNotFoundError(message: String?) {
        var callback: (() -> Unit)? = null
        if (viewModel?.isWorkoutCalendarEvent == true) {
            callback = {
                try {
                    if (controller.isAdded) {
                        val navController = controller.findNavController()
                        navController.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        controller.activity?.let {
            it.showFailureMessage(message, callback)
        }
    }


    /**
     * Fetches page 1 of the saved workouts for currentPlanUUID and opens the picker dialog with
     * them. Nothing happens when that uuid is null.
     */
    private fun loadSavedPlansList() {

        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                val savedWorkoutPlans =
                    controller.gson.fromJson(
                        response?.data,
                        KIOSavedWorkoutPlans::class.java
                    )
                // The page numbers are stored so loadMorePlans can tell whether another page
                // exists.
                viewModel?.currentPage = savedWorkoutPlans?.pagination?.current_page
                viewModel?.nextPage = savedWorkoutPlans?.pagination?.next_page
                viewModel?.savedWorkoutPlans = savedWorkoutPlans
                // The dialog is shown before the titles are refilled. Its list uses the
                // presenter's adapter, so notifyDataSetChanged fills it once the titles are added.
                showSavedPlanDialog()
                presenter?.titlesArrayList?.clear()
                // Row clicks look up workouts by list position, so these titles must line up one
                // to one with savedWorkoutPlans.workouts.
                presenter?.titlesArrayList?.addAll(savedWorkoutPlans?.gettingTitlesList()!!)
                presenter?.simpleArrayAdapter?.notifyDataSetChanged()
            }

            // When the list cannot be loaded, logging goes straight to a new workout with an empty
            // WorkoutDay.
            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                logSimpleWorkout(
                    presenter?.currentPlan?.workout_plan,
                    WorkoutDay()
                )
            }

        }
        viewModel?.currentPlanUUID?.let {
            // Always requests page 1 with the view model's page size; later pages come only
            // through loadMorePlans.
            ApiClient.getSavedWorkoutList(
                it,
                1,
                viewModel?.itemsPerPage,
                callback,
            )
        }
    }

    /**
     * Appends the next page to the saved workouts. The picker titles are refilled from all the
     * saved workouts loaded so far.
     */
    private fun loadMorePlans() {
        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                val savedWorkoutPlans =
                    controller.gson.fromJson(
                        response?.data,
                        KIOSavedWorkoutPlans::class.java
                    )
                viewModel?.currentPage = savedWorkoutPlans?.pagination?.current_page
                viewModel?.nextPage = savedWorkoutPlans?.pagination?.next_page
                // New workouts are appended to the existing list rather than replacing it, which
                // keeps the positions of earlier rows valid.
                viewModel?.savedWorkoutPlans?.workouts?.addAll(savedWorkoutPlans?.workouts!!)

                presenter?.titlesArrayList?.clear()
                presenter?.titlesArrayList?.addAll(viewModel?.savedWorkoutPlans?.gettingTitlesList()!!)
                presenter?.simpleArrayAdapter?.notifyDataSetChanged()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                controller.activity?.let {
                    it.showFailureMessage(message)
                }
            }

        }
        // The elvis operators bind before the comparison, so this reads (nextPage ?: 1) >
        // (currentPage ?: 1). For example, currentPage 2 and nextPage 3 requests page 3, while a
        // null nextPage becomes 1 and never exceeds a current page of 1 or more.
        if (viewModel?.nextPage ?: 1 > viewModel?.currentPage ?: 1) {
            viewModel?.currentPlanUUID?.let {
                ApiClient.getSavedWorkoutList(
                    it,
                    viewModel?.nextPage,
                    viewModel?.itemsPerPage,
                    callback,
                )
            }
        }
    }

    /**
     * Builds a non-cancelable picker of saved workouts. A row logs that saved workout, the
     * positive button logs a fresh one, and Cancel closes. The list reuses the presenter's
     * adapter, so later refills of titlesArrayList update it while it is open.
     */
    private fun showSavedPlanDialog() {
        val alertDialogBuilder =
            AlertDialog.Builder(controller.context)
        alertDialogBuilder.setTitle("Saved Workouts")
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton("Log a new Workout") { dialog, _ ->
            dialog?.dismiss()
            logSimpleWorkout(
                presenter?.currentPlan?.workout_plan,
                WorkoutDay()
            )
        }

        alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog?.dismiss()
        }

        val customView = controller.layoutInflater.inflate(R.layout.dialog_saved_workouts, null)
        val listView = customView.findViewById<ListView>(R.id.listview)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                if (view != null) {
                    // A positive direction checks downward, so this fires once the list can no
                    // longer scroll down and has come to rest. loadMorePlans then decides whether
                    // another page exists.
                    if (!view.canScrollList(2) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // User has reached the bottom of the list
                        loadMorePlans()
                    }
                }
            }

            override fun onScroll(
                view: AbsListView?, firstVisibleItem: Int,
                visibleItemCount: Int, totalItemCount: Int,
            ) {
            }
        })
        // The dialog is dismissed through the alertDialog field, which is assigned after create().
        // The tapped row's position indexes savedWorkoutPlans.workouts to get the uuid to load.
        listView.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            alertDialog?.dismiss()
            loadSigleWorkoutDay(viewModel?.savedWorkoutPlans?.workouts?.get(position)?.uuid)
        }
        listView.adapter = presenter?.simpleArrayAdapter
        alertDialogBuilder.setView(customView)
        alertDialog = alertDialogBuilder.create()
        alertDialog?.show()
    }

    /**
     * Starts LogWorkoutActivity with the navigation extra and a bundle under "argument_key". The
     * bundle flags a simple-plan log and carries the plan without its days and the given day, both
     * as JSON written with gsonWithNumberPolicy.
     */
    private fun logSimpleWorkout(currentPlan: WorkoutPlan?, workoutDay: WorkoutDay) {
        val intent = Intent(controller.context, LogWorkoutActivity::class.java)
        intent.putExtra("workoutNavigateTo", "navigateToLogWorkout")

        val bundle = Bundle()
        bundle.putBoolean("logsimplepplan", true)
        bundle.putSerializable("currentWorkoutPlan", Extensions.gsonWithNumberPolicy.toJson(currentPlan?.noDaysPlan))
        bundle.putSerializable("currentWorkoutDay", Extensions.gsonWithNumberPolicy.toJson(workoutDay))
        intent.putExtra("argument_key", bundle)
        controller.context?.startActivity(intent)
    }

    /**
     * Kept as a field so the row click handler, registered before the dialog is built, can dismiss
     * it afterwards.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Fetches one saved workout day by uuid, reads it from the workout_day field of the response
     * data, and starts logging it against the presenter's current plan. Failures only show the
     * message.
     */
    private fun loadSigleWorkoutDay(uuid: String?) {
        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                val day = controller.gson.fromJson(
                    response?.data?.asJsonObject?.get("workout_day"),
                    WorkoutDay::class.java
                )
                logSimpleWorkout(
                    presenter?.currentPlan?.workout_plan,
                    day!!
                )
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                controller.activity?.let {
                    it.showFailureMessage(message)
                }
            }

        }
        ApiClient.getSingleWorkoutDay(uuid, callback)
    }

    /**
     * A non-empty LogWorkoutNew.currentWorkout means a workout is still in progress, so the user
     * chooses first. With none, saved workouts are offered right away.
     */
    private fun checkForSavedPlans() {
        val workoutJSON = DataManager.shared.getSavedString("LogWorkoutNew.currentWorkout")
        if (!workoutJSON.isNullOrEmpty()) {
            val savedDate = DataManager.shared.getSavedString("LogWorkoutNew.currentWorkout.date")
            // A missing date gives an empty suffix, so the message is still built.
            val lastSavedDate = if (savedDate != null) " $savedDate" else ""

            controller.activity?.let {
                it.showAlert(
                    null,
                    "You have a workout in progress (saved on " + lastSavedDate + ").\n\nDo you want to cancel it and start new one instead?",
                    "Continue",
                    { dialog, _ ->

                        val planType = object : TypeToken<WorkoutPlan>() {}.type
                        val dayType = object : TypeToken<WorkoutDay>() {}.type
                        // Continue resumes the stored workout: the stored plan becomes currentPlan
                        // again, and the stored day is rebuilt before it is logged.
                        val planJSON = DataManager.shared.getSavedString("LogWorkoutNew.currentPlan")

                        if (planJSON != null) {
                            val savedPlan = Extensions.gsonWithNumberPolicy.fromJson<WorkoutPlan>(planJSON, planType)
                            // The restored plan is wrapped with its own default weight unit, and
                            // publishing it also updates planType through the observer.
                            viewModel?.currentPlan?.value = KIOWorkoutPlanNew(savedPlan, savedPlan?.default_weight_unit)
                        }


                        val dayJSON =
                            DataManager.shared.getSavedString("LogWorkoutNew.currentWorkout")
                        if (dayJSON != null) {
                            val savedDay = Extensions.gsonWithNumberPolicy.fromJson<WorkoutDay>(dayJSON, dayType)
                            // Logged data is mapped first; then the lists are cleared and prepared
                            // for the simple layout and then the detailed layout, in that order.
                            LogDataHelper.mapWorkoutDayLoggedData(savedDay)
                            // First, clear all previous logged lists
                            savedDay?.exercise_list?.clearAllLoggedLists()
                            savedDay?.exercise_list?.prepareLoggedExerciseListSimple()
                            savedDay?.exercise_list?.prepareLoggedExerciseList()
                            logSimpleWorkout(
                                presenter?.currentPlan?.workout_plan,
                                savedDay!!
                            )
                            dayJSON.logLargeString(dayJSON)
                        }

                        dialog.dismiss()
                    }, "Cancel", { dialog, _ ->

                        dialog.dismiss()
                    },
                    "Start new workout", { dialog, _ ->
                        StopwatchService.setResetTimers(true)
                        // Start new workout drops the in-progress state: it sets the stopwatch
                        // reset flag, clears the stored timer value and the log screen's cache,
                        // then offers saved workouts as if nothing were pending.
                        DataManager.shared.clearLogWorkoutTimerValue()
                        LogWorkoutViewModelNew.clearScreenCache()
                        loadSavedPlansList()
                        dialog.dismiss()
                    },
                )
            }
        } else {
            loadSavedPlansList()
        }
    }

    /**
     * Asks the server how an edit of planUUID must be handled before any editor opens. A flag of 1
     * only ever leads to replication, after confirmation. A flag of 0 with assigned_to above 0
     * lets the user choose between the original and a copy, and 0 with no assigned clients edits
     * in place. Any other value does nothing.
     */
    private fun reconfirmWorkoutProgram(planUUID: String) {
        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                val res =
                    controller.gson.fromJson(response?.data, ReconfirmEditProgram::class.java)
                if (res?.child_coach_editing_others_plan == 1) { // Editing another coach's plan: it gets replicated
                    controller.context?.getActivity()?.let {
                        it.showAlert(
                            "Are you sure?",
                            "You are about to modify this workout. The updated version will be saved to your profile, allowing you to use it for other clients in the future",
                            "Yes",
                            { dialog: DialogInterface, _ ->
                                replicateWorkoutProgram(
                                    planUUID
                                )
                            }, null, null,
                            "No", { dialog: DialogInterface, _ ->
                                dialog.dismiss()
                            },
                        )
                    }
                } else if (res?.child_coach_editing_others_plan == 0 && res?.assigned_to ?: 0 > 0) { // Own plan with assigned clients: ask whether to apply the changes to them
                    // Yes opens the editor on the original plan; No replicates it, and the copy is
                    // edited instead.
                    controller.context?.getActivity()?.let {
                        it.showAlert(
                            "Are you sure?",
                            "Do you want to apply these changes to all clients who currently have this program?",
                            "Yes",
                            { dialog: DialogInterface, _ ->
                                editWorkoutPlan(false)
                            }, null, null,
                            "No",
                            { dialog: DialogInterface, _ ->
                                replicateWorkoutProgram(
                                    planUUID
                                )
                            },
                        )
                    }
                } else if (res?.child_coach_editing_others_plan == 0) {
                    editWorkoutPlan(false)
                }
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                controller.context?.getActivity()?.let {
                    it.showFailureMessage(message)
                }
            }
        }


        val userUuid = viewModel?.currentUser?.uuid

        // A null or empty user uuid is sent as null rather than as an empty string.
        if (userUuid.isNullOrEmpty()) {
            ApiClient.reconfirmEditWorkoutProgram(planUUID, null, callback)
            return
        } else {
            ApiClient.reconfirmEditWorkoutProgram(
                planUUID,
                viewModel?.currentUser?.uuid,
                callback,
            )
        }
    }

    /**
     * Copies the plan on the server, adding user_id only when a current user uuid exists. It then
     * loads the copy with loadData(true), which opens the copy's editor, so the chain is
     * replicate, view plan, then editWorkoutPlan(true).
     */
    private fun replicateWorkoutProgram(planUUID: String) {
        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                val res =
                    controller.gson.fromJson(response?.data, ReplicateWorkoutProgram::class.java)
                viewModel?.replicatedPlanUUID = res?.plan_uuid
                loadData(true)
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                controller.context?.getActivity()?.let {
                    it.showFailureMessage(message)
                }
            }
        }

        // Parameters are sent as RequestBody values keyed by field name.
        val params = HashMap<String, RequestBody>()
        params["plan_uuid"] = ApiClient.toRequestBody(planUUID)
        if (!viewModel?.currentUser?.uuid.isNullOrEmpty()) {
            params["user_id"] = ApiClient.toRequestBody(viewModel?.currentUser?.uuid)
        }

        ApiClient.replicateWorkoutProgram(params, callback)
    }

    /**
     * Reacts to a file path left in the current back stack entry's saved state under
     * RESULT_FROM_PDF_FRAGMENT. The key is checked only once, in init, so the observer is
     * registered only if the result is already there; each emitted path is then opened.
     */
    private fun checkingBackstack() {
        val navBackStackEntry = controller.findNavController().currentBackStackEntry
        val savedStateHandle = navBackStackEntry?.savedStateHandle
        if (savedStateHandle != null && savedStateHandle.contains("RESULT_FROM_PDF_FRAGMENT")) {
            val liveData = savedStateHandle.getLiveData<String>("RESULT_FROM_PDF_FRAGMENT")
            liveData.observe(controller.viewLifecycleOwner) { result ->
                openDocFile(result!!)
            }
        }
    }

    private fun openDocFile(path: String) {
        val myFile = File(path)

        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared for the app, and the file must lie in a path that provider shares, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(controller.requireContext(), "${controller.context?.packageName}.provider",myFile )
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_VIEW
        // The file is always opened with a Word document MIME type. The read grant lets the
        // viewing app read the content URI, and NEW_TASK lets the intent start from a plain
        // context.
        intent.setDataAndType(uri, "application/msword")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no installed app handles the intent, startActivity throws, and an error dialog is
        // shown instead.
        try {
            controller.context?.startActivity(intent)
        }catch (e: Exception){
            controller.context?.getActivity()?.let {
                it.showAlert(
                    "Error",
                    "Unable to open the file",
                    "Ok",
                    { dialog, _ -> dialog.dismiss() },
                )
            }
        }
    }

    /**
     * Each value is stored only when it is not blank, so a blank title keeps the previously saved
     * title while a valid uuid still replaces the saved id.
     */
    private fun saveSelectedPlanData(title: String?, uuid: String?) {
        if (!title.isNullOrBlank()) DataManager.shared.saveString(title,
            "selectedWorkoutPlanTitle")
        if (!uuid.isNullOrBlank()) DataManager.shared.saveString(uuid, "selectedWorkoutPlanID")
    }

    /**
     * The same callback-to-suspend bridge as loadWorkoutPlansSuspended, but for viewPlan. It reads
     * replicatedPlanUUID when replicatePlan is true and currentPlanUUID otherwise, and a missing
     * uuid is sent as "".
     */
    private suspend fun loadDataSuspend(replicatePlan: Boolean?): ApiResponse? =
        suspendCoroutine { continuation ->
            val onResponseCallback = object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    continuation.resume(response)
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    continuation.resumeWithException(Exception(message))
                }
            }
            if (replicatePlan == true) {
                ApiClient.viewPlan(
                    viewModel?.replicatedPlanUUID ?: "", Section.WorkoutPlans, null,
                    onResponseCallback,
                )
            } else {
                ApiClient.viewPlan(
                    viewModel?.currentPlanUUID ?: "", Section.WorkoutPlans, null,
                    onResponseCallback,
                )
            }
        }

    /**
     * Calendar-event screens work only on the plan they were opened with, so the alternate-plans
     * button and the plan dropdown are hidden and the plain title is shown.
     */
    private fun checkForCalendarEvent() {
        if (viewModel?.isWorkoutCalendarEvent == true) {
            presenter?.headerAltPlans?.visibility = View.GONE
            presenter?.spinner?.visibility = View.GONE
            presenter?.headerTitle?.visibility = View.VISIBLE
        }
    }
}

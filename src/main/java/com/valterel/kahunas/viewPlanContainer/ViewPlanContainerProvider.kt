/*
 * Wires the plan-viewing screen's controls to actions and loads the details of the plan being
 * shown. Constructing it with the fragment and its view model creates a presenter, attaches every
 * listener and back handler, and then calls loadData, so the fragment's binding and view lifecycle
 * must already exist. The view model's currentPlan LiveData is the shared state: loadData replaces
 * it with fetched or cached data, an observer hands each new value to the presenter, and the
 * button handlers read it to open documents, videos, edit screens or deletion. Navigation goes
 * through the activity's top nav controller, with plans and users passed as Gson JSON strings.
 */
package com.valterel.kahunas.viewPlanContainer

import android.os.Bundle
import android.view.Menu
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.supportingFiles.AttachmentsHelper
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.openDoc
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.showInfoMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.model.KIODietDay
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIODietPlanType
import com.valterel.kahunas.supportingFiles.model.KIOPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlanType
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper.ApiRequestCallback
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

class ViewPlanContainerProvider(var controller:ViewPlanContainerFragment, var viewModel: ViewPlanContainerViewModel) {
    /**
     * Created in init from the fragment; it is nullable, so every use below is a safe call and
     * does nothing if it is missing.
     */
    private var presenter: ViewPlanContainerPresenter? = null

    init {
        presenter = ViewPlanContainerPresenter(controller)

        // Listeners and the currentPlan observer are set up before loadData starts a request or
        // swaps in a cached plan.
        initTargets()
        loadData()
    }

    private fun initTargets() {
        handleDeviceBackButton()

        controller.binding?.headerView?.backButton?.setOnClickListener {
            backPress()
        }

        // The popup is rebuilt on each tap, so its items reflect the user state at that moment.
        // Item ids 1, 2 and 3 map to edit, delete and change program in the listener below.
        // Because each order argument equals its id, "Change Workout Program" is listed last even
        // though it is added first.
        presenter?.menuButton?.setOnClickListener {
            val menu = PopupMenu(controller.context, it)

            // Offered only for workout plans viewed on behalf of a client, meaning the view model
            // carries a currentUser.
            if (viewModel.type == Section.WorkoutPlans && viewModel.currentUser != null) {
                menu.menu.add(
                    Menu.NONE, 3, 3,
                    "Change Workout Program"
                )
            }

            menu.menu.add(Menu.NONE, 1, 1, "Edit Plan")

            // Delete appears only when a signed-in user exists and is not a child coach. This
            // check uses the global DataManager user, not the view model's client user.
            if (DataManager.shared.currentUser != null)
                if (!DataManager.shared.currentUser!!.isChildCoach)
                    menu.menu.add(Menu.NONE, 2, 2, "Delete Plan")

            menu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> this.editPlan()
                    2 -> this.deletePlanPressed()
                    3 -> this.openOtherPlans()
                }
                // Returning true marks the click as consumed.
                true
            }

            menu.show()
        }

        try {
            // Tied to viewLifecycleOwner so updates stop when the view is destroyed; reading it
            // with no view throws, which the catch below prints. A plan reaches the presenter only
            // once a section type is set.
            viewModel.currentPlan.observe(controller.viewLifecycleOwner) { plan ->
                viewModel.type?.let { presenter?.setPlan(plan, it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Does nothing unless the current plan is a KIOPlan with docAttached; the plan title
        // becomes the document screen's title.
        presenter?.docButton?.setOnClickListener {
            (viewModel.currentPlan.value as? KIOPlan)?.docAttached?.let { docLink ->
                this.controller.context?.getActivity()?.let {
                    it.openDoc(
                        docUrl = docLink,
                        screenTitle = (viewModel.currentPlan.value as? KIOPlan)?.title ?: ""
                    )
                }
            }
        }

        // Only workout plans that have an introduction_video can play anything.
        presenter?.videoButton?.setOnClickListener {
            (viewModel.currentPlan.value as? KIOWorkoutPlan)?.introduction_video?.let { url ->
                controller.context?.let {
                    AttachmentsHelper.playVideo(url, it)
                }
            }
        }

        // The logbook receives the client user when viewing for a client, otherwise the signed-in
        // user, serialized to JSON under "user".
        presenter?.logbookButton?.setOnClickListener {

            controller.context?.getActivity()?.let { activity ->
                activity.topNavController()
                    ?.navigateTo(
                        navId = R.id.workoutLogbookFragment,
                        args = bundleOf(
                            "user" to Gson().toJson(viewModel.currentUser ?: DataManager.shared.currentUser)
                        )
                    )
            }
        }

        // Taps are ignored for simple workout plans. Otherwise the dialog shows
        // workout_plans_simple if it is non-empty, or else introduction_text, with newlines
        // replaced by <br>, so "Day 1\nDay 2" becomes "Day 1<br>Day 2".
        presenter?.contentText?.setOnClickListener {

            (viewModel.currentPlan.value as? KIOWorkoutPlan)?.let { currentPlan->
                if (currentPlan.type == KIOWorkoutPlanType.Simple.value) return@setOnClickListener

                if (!currentPlan.workout_plans_simple.isNullOrEmpty()) {
                    controller.activity?.let { act ->
                        act.showInfoMessage(
                            currentPlan.title,
                            "${currentPlan.workout_plans_simple ?: ""}".replace(
                                "\n",
                                "<br>"
                            )
                        )
                    }
                } else if (!currentPlan.introduction_text.isNullOrEmpty()) {
                    controller.activity?.let { act ->
                        act.showInfoMessage(
                            currentPlan.title,
                            "${currentPlan.introduction_text ?: ""}".replace(
                                "\n",
                                "<br>"
                            )
                        )
                    }
                }
            }
        }


        presenter?.shoppingListButton?.setOnClickListener {
            shoppingListPressed()
        }

        controller.binding?.headerView?.otherPlansButton?.setOnClickListener {
            openOtherPlans()
        }
    }

    /**
     * Opens the alternate workout plans screen for the view model's user. The JSON string is
     * stored through putSerializable under "user". Gson writes "null" when there is no user.
     */
    fun openOtherPlans(){
        val args = Bundle()

        val userJson: String = Gson().toJson(viewModel.currentUser)
        args.putSerializable("user", userJson)
        controller.context?.getActivity()?.let { activity ->
            activity.topNavController()?.navigateTo(
                navId = R.id.alternateWorkoutPlansFragment,
                args = args
            )
        }
    }

    /**
     * Fills currentPlan with full plan details, either from the nutrition log cache for diet plans
     * or by calling the API. The plan must already hold a planId.
     */
    fun loadData() {
        run {
            //Dont call get details when loading local data
            if (viewModel.type == Section.DietPlans && KIONutritionLogManager.shared.currentDietPlan?.planId == (viewModel.currentPlan.value as? KIOPlan)?.planId && KIONutritionLogManager.shared.currentDietPlan?.diet_days?.isNotEmpty() == true){
                viewModel.currentPlan.value = KIONutritionLogManager.shared.currentDietPlan
                return
            }
        }

        val callback = object : ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                controller.showProgress(
                    false
                )
                try{
                    // Settings are stored before parsing, so they are kept even if parsing throws
                    // below.
                    viewModel.dietShowSettings = response?.settings
                    //Parse food week diet plans
                    if (viewModel.type == Section.DietPlans && response?.data?.isJsonArray == true){
                        val nutritionPlan = viewModel.currentPlan.value as? KIODietPlan ?: KIODietPlan()
                        nutritionPlan.diet_days = ArrayList(Gson().fromJson(response?.data?.asJsonArray, Array<KIODietDay>::class.java).asList())
                        nutritionPlan.document_attached = response?.document_attached
                        nutritionPlan.type = nutritionPlan.type ?: nutritionPlan.diet_days?.firstOrNull()?.type
                        nutritionPlan.settings = response?.settings
                        viewModel.currentPlan.value = nutritionPlan
                        return
                    }

                    // Every other section, or a diet response whose data is not an array, is
                    // parsed by the view model from the raw data string.
                    viewModel.setCurrentPlanFromJson(response?.data.toString())
                }catch (e:Exception){
                    showErrorDialog(controller.getString(R.string.unable_to_get_diet_plan_details))
                    e.printStackTrace()
                }


            }

            // The progress indicator is hidden before the error is shown, so a retry can show it
            // again.
            override fun onFailure(
                errorCode: Int?,
                errorMessage: String?,
                errorResponse: ApiResponse?
            ) {
                controller.showProgress(
                    false
                )

                showErrorDialog(errorMessage)
            }
        }

        val currentPlan = viewModel.currentPlan.value as? KIOPlan
        // Without a planId nothing is requested and no progress indicator appears.
        val planId = currentPlan?.planId ?: return
        val type = viewModel.type
        if (type != null){
            controller.showProgress(true)
            // Remembered so deletePlan can use it as a last fallback identifier.
            viewModel.currentPlanUUID = planId
            ApiClient.viewPlan(planId, type, null, callback)
        }
    }

    /**
     * Chooses the edit destination from the section and the plan type. A type not listed in any
     * branch, or a plan of the wrong class, leads nowhere.
     */
    private fun editPlan(){
        val plan = viewModel.currentPlan.value

        when(viewModel.type){
            Section.DietPlans -> {
                val dietPlan = plan as? KIODietPlan
                dietPlan?.let {
                    // Overwrites the plan's type with its first day's type, or Documents when
                    // there are no days. For example, a plan with no diet_days becomes Documents
                    // and opens editDocumentPlanFragment. This changes the object currently held
                    // in currentPlan.
                    it.type = dietPlan?.diet_days?.firstOrNull()?.type ?: KIODietPlanType.Documents.value
                    when(dietPlan?.type){
                        KIODietPlanType.Full.value, KIODietPlanType.TotalForDay.value,KIODietPlanType.MacrosOnly.value ->{
                            navigateToEditPlan(plan, Section.DietPlans, R.id.action_viewPlanContainerFragment_to_editDietPlanFragment)
                        }
                        KIODietPlanType.Documents.value->{
                            navigateToEditPlan(plan, Section.DietPlans, R.id.action_viewPlanContainerFragment_to_editDocumentPlanFragment)
                        }
                    }
                }
            }
            Section.WorkoutPlans ->{
                val workoutPlan = plan as? KIOWorkoutPlan
                workoutPlan?.let {
                    when(workoutPlan.type){
                        KIOWorkoutPlanType.Detailed.value ->{
                            navigateToEditPlan(plan, Section.WorkoutPlans, R.id.editWorkoutFragment)
                        }
                        KIOWorkoutPlanType.Simple.value ->{
                            navigateToEditPlan(plan, Section.WorkoutPlans, R.id.editSimplePlanFragment)
                        }
                        KIOWorkoutPlanType.Documents.value ->{
                            navigateToEditPlan(plan, Section.WorkoutPlans, R.id.editDocumentPlanFragment)
                        }
                    }
                }
            }

            // Supplement plans are matched against workout plan type values, with Detailed and
            // Documents as the two handled cases.
            Section.SupplementPlans ->{
                val supplementPlan = plan as? KIOSupplementPlan
                supplementPlan?.let {
                    when(supplementPlan.type){
                        KIOWorkoutPlanType.Detailed.value ->{
                            navigateToEditPlan(plan, Section.SupplementPlans, R.id.editSupplementPlanFragment)
                        }
                        KIOWorkoutPlanType.Documents.value ->{
                            navigateToEditPlan(plan, Section.SupplementPlans, R.id.editDocumentPlanFragment)
                        }
                    }
                }
            }
            else -> {}
        }


    }

    /**
     * Sends the section, the plan as JSON, and forClient, which is true when a client user is set,
     * to the given destination.
     */
    private fun navigateToEditPlan(plan: Any?, type: Section, navId: Int){
        val args = Bundle()

        args.putSerializable("type", type)

        val planJson: String = Gson().toJson(plan)
        args.putString("plan", planJson)
        args.putBoolean("forClient", viewModel.currentUser != null)
        controller.context?.getActivity()?.let { activity ->
            activity.topNavController()?.navigateTo(
                navId = navId,
                args = args
            )
        }
    }

    /**
     * Asks for confirmation first; only the Delete button reaches deletePlan, and Cancel just
     * dismisses the dialog.
     */
    fun deletePlanPressed() {
        controller.activity?.showAlert(
            "Delete plan",
            "Delete ${(viewModel.currentPlan.value as? KIOPlan)?.title ?: ""} plan?",
            "Delete",{ _, _ ->
            deletePlan()
        }, negativeBtnTxt = "Cancel", doNegative = { di, _ -> di.dismiss()
        }
        )
    }

    fun deletePlan() {
        val callback = object : ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // Diet plans leave with a fragment result so the previous screen can react. Other
                // sections call onBackPressed, which goes through the dispatcher and so to the
                // callback registered in handleDeviceBackButton, which then calls backPress.
                if (viewModel.type == Section.DietPlans)
                    popBackStackWithResult()
                else
                    controller.activity?.onBackPressed()
            }

            // On failure the screen stays open and only a message is shown.
            override fun onFailure(errorCode: Int?, errorMsg: String?, errorResponse: ApiResponse?) {
                controller.activity?.showFailureMessage(errorMsg)
            }
        }

        val currentPlan = viewModel.currentPlan.value as? KIOPlan
        if (currentPlan == null || viewModel.type == null) return
        // Identifies the plan by uuid, then planId, then the UUID saved in loadData.
        ApiClient.deletePlan(currentPlan.uuid ?: currentPlan.planId ?: viewModel.currentPlanUUID ?: "", currentPlan.title ?: "", viewModel.type!!, callback)
    }

    /**
     * The whole current plan, whatever its class, is passed as JSON under "dietplan".
     */
    private fun shoppingListPressed(){
        val gson = Gson()
        val planJson: String = gson.toJson(viewModel.currentPlan.value)
        val args = Bundle()
        args.putString("dietplan", planJson)
        controller.context?.getActivity()?.let { activity ->
            activity.topNavController()?.navigateTo(
                navId = R.id.action_viewPlanContainerFragment_to_shoppingListFragment,
                args = args
            )
        }
    }

    /**
     * Retry dismisses the dialog and reruns loadData, which may hit the cache or call the API
     * again. Cancel dismisses it and pops the top nav back stack, leaving the screen.
     */
    private fun showErrorDialog(message: String?){
        controller.activity?.showAlert(
            controller.getString(R.string.error),
            message,
            controller.getString(R.string.retry),
            { di, _ ->
                di.dismiss()
                loadData()
            },
            negativeBtnTxt = controller.getString(R.string.cancel),
            doNegative = { di, _ ->
                di.dismiss()
                controller.context?.getActivity()?.let { activity ->
                    activity.topNavController()?.let {
                        if(it is androidx.navigation.NavHostController){
                            it.popBackStack()

                        }
                        else{
                            it.popBackStack()
                        }
                    }
                }
            }
        )
    }

    /**
     * Shared by the header back button and the system back button. Nothing happens while
     * controller.disableBackButton is set. Diet plans and a coach's supplement plans pop within
     * navigation; every other case finishes the whole activity.
     */
    private fun backPress(){
        try {
            if (!controller.disableBackButton){
                if(viewModel.type != Section.DietPlans && !isCoachSupplementPlans())
                    controller.requireActivity().finish()
                else{
                    controller.context?.getActivity()?.let { activity ->
                        activity.topNavController()?.let {
                            if (it is androidx.navigation.NavHostController) {
                                it.popBackStack()

                            } else {
                                it.popBackStack()
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Exceptions, such as requireActivity on a detached fragment, are only printed.
            e.printStackTrace()
        }
    }

    /**
     * The callback is always enabled, so system back on this screen always goes through backPress.
     * Binding it to viewLifecycleOwner removes it when the view is destroyed.
     */
    private fun handleDeviceBackButton() {
        try {
            val dispatcher: OnBackPressedDispatcher =
                controller.requireActivity().onBackPressedDispatcher
            dispatcher.addCallback(
                controller.viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() { // Handle the back button event
                        backPress()
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only when the signed-in user is a coach and the section is SupplementPlans.
     */
    private fun isCoachSupplementPlans():Boolean{
        return (DataManager.shared.currentUser?.isCoach == true) && viewModel.type == Section.SupplementPlans
    }

    /**
     * The result is set on parentFragmentManager under "deletedPlanResultKey" before popping, so a
     * listener registered for that key in the same manager gets deletedPlanResult set to true.
     * This pops the fragment's own nav controller, not the activity's top one.
     */
    private fun popBackStackWithResult(){
        val bundle = Bundle()
        bundle.putBoolean("deletedPlanResult", true)
        controller.parentFragmentManager.setFragmentResult("deletedPlanResultKey", bundle)
        val navController:NavController = controller.findNavController()
        navController.let{
            if(it is androidx.navigation.NavHostController){
                it.popBackStack()

            }
            else{
                it.popBackStack()
            }
        }
    }
}

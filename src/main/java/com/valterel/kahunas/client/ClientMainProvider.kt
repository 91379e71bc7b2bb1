/*
 * Drives the client home screen: it wires the header, check-in, daily check-in and goal buttons,
 * the section list's drag-to-reorder edit mode, and the routing from each Section to its screen.
 * Construction builds the presenter first, then attaches listeners, starts observing the
 * unread-message count and loads data. loadData merges the server's user JSON into DataManager's
 * current user, refreshes the goal countdown, and may open the initial questionnaire. The
 * edit-mode callbacks share one ItemTouchHelper and the reArrangedList field: a drag fills the
 * list, Save persists it, and Cancel discards it. The fragment's host must call the badge receiver
 * register and unregister methods as a pair.
 */
package com.valterel.kahunas.client

import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.activity.ChannelListActivity
import com.valterel.kahunas.chat.newChat.data.ChatNavType
import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel
import com.valterel.kahunas.extensions.isViewReady
import com.valterel.kahunas.remoteMessages.NotificationType
import com.valterel.kahunas.remoteMessages.RemoteMessageData
import com.valterel.kahunas.supportingFiles.BunnyLibrary
import com.valterel.kahunas.supportingFiles.BunnyUploadingProgressListener
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.KIOBunnyUploadManager
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.checkIn.ClientGoalMonitor
import com.valterel.kahunas.supportingFiles.clientFragment.ItemMoveCallback
import com.valterel.kahunas.supportingFiles.clientFragment.ListEditModeListener
import com.valterel.kahunas.supportingFiles.clientFragment.StartDragListener
import com.valterel.kahunas.supportingFiles.clientFragment.UpdateBadgesBroadcastReceiver
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.uiUtils.SectionsAdapter
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.google.gson.Gson

/**
 * Holds the fragment it drives and its view model. The ClientGoalMonitor is rebuilt on each user
 * refresh, and the pending section order lives here between drag and Save.
 */
class ClientMainProvider(
    var controller: ClientMainFragment,
    val viewModel: ClientMainViewModel
) {
    private var goalMonitor: ClientGoalMonitor? = null
    private var presenter: ClientMainPresenter? = null
    private var badgesBroadcastReceiver: UpdateBadgesBroadcastReceiver? = null
    /**
     * Section order from the latest drag; stays null until the adapter reports a change through
     * onListChanged.
     */
    var reArrangedList : ArrayList<Section>? = null

    /**
     * Order matters: initTargets reads the presenter's RecyclerView adapter, so the presenter must
     * exist first.
     */
    init {
        presenter = ClientMainPresenter(controller)
        initTargets()

        observeMessagesUnreadCount()
        loadData()

    }

    private fun initTargets() {
        badgesBroadcastReceiver = UpdateBadgesBroadcastReceiver()

        // The cast throws if the RecyclerView has no adapter or one of another type, so the
        // presenter must have set a SectionsAdapter before this runs.
        val adapter = presenter?.sectionsRecyclerView?.adapter as SectionsAdapter
        val callback = ItemMoveCallback(adapter)
        // One ItemTouchHelper is shared by every edit-mode callback below: it is attached on
        // enable, detached on Save or Cancel, and used to start drags.
        val touchHelper = ItemTouchHelper(callback)

        controller.binding?.let {
            it.headerView.profileButtonArea.setOnClickListener {
                openProfile()
            }
            it.headerView.messagesButton.setOnClickListener {
                openMessages()
            }
            it.headerView.notificationsButton.setOnClickListener {
                openNotifications()
            }
            it.checkInButton.setOnClickListener {
                checkInPressed()
            }
        }

        presenter?.dailyCheckInButton?.setOnClickListener(View.OnClickListener {
            val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
            dialogNavController?.navigateTo(R.id.fillDailyCheckInFragment)
        })

        presenter?.listEditModeCancelBtn?.setOnClickListener {
            touchHelper.attachToRecyclerView(null)
            presenter?.listEditModeHeaderView?.root?.visibility = View.GONE
            // Cancel leaves the stored order untouched, drops the dragged order and shows
            // customSectionList again.
            reArrangedList = null
            adapter.setIsEditMode(false,presenter?.customSectionList)
        }

        // Saves only when a drag produced a non-empty order; with no drag, reArrangedList is null
        // and the stored order is left as it was.
        presenter?.listEditModeSaveBtn?.setOnClickListener {
            reArrangedList?.let {
                if(it.isNotEmpty()){
                DataManager.shared.saveSectionsList(it)
                }

            }
            touchHelper.attachToRecyclerView(null)
            presenter?.listEditModeHeaderView?.root?.visibility = View.GONE
            adapter.setIsEditMode(false,presenter?.customSectionList)
        }


        presenter?.goalCountDownView?.root?.setOnClickListener {
            navigateToSection(Section.Goal)
        }

        // Only CheckIn uploads move the progress shown here; progress for any other BunnyLibrary
        // is ignored.
        KIOBunnyUploadManager.shared
            .setListener(object : BunnyUploadingProgressListener {
                override fun setProgress(progress: Float, type: BunnyLibrary) {
                    if (type == BunnyLibrary.CheckIn) {
                        presenter?.setUploadingProgress(progress)
                    }
                }

            })
        // Entering edit mode shows the edit header, lets the helper handle drags on the section
        // list, and has the adapter show defaultSectionsList rather than the custom order.
        adapter.setEditModeListener(object : ListEditModeListener {
            override fun onRequestEnableEditMode() {
                presenter?.listEditModeHeaderView?.root?.visibility = View.VISIBLE
                touchHelper.attachToRecyclerView(presenter?.sectionsRecyclerView)
                adapter.setIsEditMode(true,presenter?.defaultSectionsList)
            }

        })
        adapter.setDragListener(object : StartDragListener {
            override fun requestDrag(viewHolder: RecyclerView.ViewHolder) {
                touchHelper.startDrag(viewHolder)
            }

            override fun onListChanged(list: ArrayList<Section>) {
                reArrangedList = list
            }
        })
    }
    /**
     * Uses the fragment's view lifecycle, so this must run after the view is created. Updates stop
     * when the view is destroyed.
     */
    private fun observeMessagesUnreadCount() {
        viewModel.clientMessagesUnreadCountLiveData.observe(controller.viewLifecycleOwner) {
            presenter?.updateMessagesBadge(it)
        }
    }



    /**
     * Runs two loads side by side. The user refresh happens only when there is a current user with
     * a uuid, and the unread-count load always runs.
     */
    fun loadData() {
        KIOThemeManager.shared.termsLink
        DataManager.shared.currentUser?.let { user ->
            user.uuid?.let {it ->
                ApiClient.client(
                    it,
                    object : ApiHelper.ApiRequestCallback {
                        override fun onResponse(response: ApiResponse?) {
                            // The stored user becomes a JSON object, and the response data goes
                            // into it through concatJSONS. The result is parsed back into a
                            // KIOUser, so fields the response lacks can keep their stored values.
                            val mainUser =
                                Gson().toJsonTree(DataManager.shared.currentUser)?.asJsonObject
                            val mergedUser = ApiHelper().concatJSONS(mainUser, response?.data?.asJsonObject)
                            val refreshedUser: KIOUser =
                                Gson().fromJson(mergedUser, KIOUser::class.java)
                            val goalCountdown = refreshedUser.goal_countdown
                            val coachGoal = refreshedUser.goal_title
                            saveCoachGoalCountdown(goalCountdown, coachGoal)
                            presenter?.user = refreshedUser
                            // updateUser must come before checkInitQnA, which reads DataManager's
                            // current user rather than refreshedUser.
                            DataManager.shared.updateUser(refreshedUser)

                            checkInitQnA()
                        }

                        // A failed request changes nothing: the stored user, countdown and
                        // presenter user keep their previous values.
                        override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {}
                    }
                )
            }

        }


        viewModel.loadMessagesUnreadCount()

    }


    fun navigateToSection(section: Section) {
        when (section) {
            Section.DietPlans -> {
                openDietPlan()
            }

            Section.WorkoutPlans -> {
                openWorkoutPlan()
            }

            Section.SupplementPlans -> {
                openSupplementPlan()
            }

            // CheckIns, DailyCheckIns and Goal all pass the current user serialized by Gson under
            // "user".
            Section.CheckIns -> {
                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(
                    R.id.clientCheckInsFragment,
                    bundleOf("user" to Gson().toJson(DataManager.shared.currentUser))
                )
            }

            Section.Vault -> {
                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(R.id.vaultViewFragment)
            }

            Section.DailyCheckIns -> {
                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(
                    R.id.viewDailyCheckInsFragment,
                    bundleOf("user" to Gson().toJson(DataManager.shared.currentUser))
                )
            }

            Section.Goal -> {
                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(
                    R.id.goalViewFragment,
                    bundleOf("user" to Gson().toJson(DataManager.shared.currentUser))
                )
            }

            Section.VideoLib -> {

                // With the old API the legacy library screen opens with no arguments. Otherwise
                // the exercise screen opens with its header, dropdown and click-disabling flags
                // set.
                if (DataManager.useOldApi) {
                    val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                    dialogNavController?.navigateTo(R.id.videoLibFragment)
                    return
                }

                val bundle = Bundle()
                bundle.putBoolean("showheader", true)
                bundle.putBoolean("disabelitemclick", true)
                bundle.putBoolean("showdropdown", true)

                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(R.id.exercisefragment, bundle)
            }

            Section.WelcomePack -> {
                // Nothing happens when the user has no welcome_pack.
                DataManager.shared.currentUser?.welcome_pack?.let { file ->
                    val activity = controller.context?.let { getActivity(it) }
                    activity?.let {
                        Extensions.openDoc(it, file, Section.WelcomePack.title)
                    }
                }
            }

            Section.Notes -> {
                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(
                    R.id.textViewFragment,
                    bundleOf(
                        "text" to DataManager.shared.currentUser?.coach_notes,
                        "title" to Section.Notes.title
                    )
                )
            }

            // Same text screen as Notes, with cardio_notes and an extra "type" entry set to
            // Section.Cardio.
            Section.Cardio -> {
                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(
                    R.id.textViewFragment,
                    bundleOf(
                        "text" to DataManager.shared.currentUser?.cardio_notes,
                        "title" to Section.Cardio.title,
                        "type" to Section.Cardio
                    )
                )
            }

            Section.Calendar -> {
                val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
                dialogNavController?.navigateTo(R.id.calendarMainFragment)
            }

            else -> {

            }
        }
    }

    private fun openDietPlan() {
        // A null user or a null nutrition_logger counts as false here.
        val usesNutritionLogger =
            DataManager.shared.currentUser?.nutrition_logger == true
        if (usesNutritionLogger) {
            // The nutrition log manager is initialized with the plan's name and id before
            // DietPlanFragment opens.
            KIONutritionLogManager.shared.initialize(
                KIODietPlan(
                    diet_plan_name = DataManager.shared.currentUser?.dietplanName,
                    uuid = DataManager.shared.currentUser?.diet_plan_id
                )
            )
            val activity = controller.context?.let { getActivity(it) }
            activity?.topNavController()?.navigateTo(R.id.DietPlanFragment)
        } else {
            val planId = DataManager.shared.currentUser?.diet_plan_id
            if (planId != null) {
                val plan = KIODietPlan(
                    uuid = planId,
                    diet_plan_name = DataManager.shared.currentUser?.dietplanName
                )
                val serializedPlan = Gson().toJson(plan)
                openPlan(serializedPlan, Section.DietPlans)
            } else {
                showNoPlanMessage()
            }
        }
    }


    /**
     * The old API opens the stored workout plan object as JSON. The new API opens by plan uuid
     * only.
     */
    private fun openWorkoutPlan() {
        if (DataManager.useOldApi) {
            val workoutPlan = DataManager.shared.currentUser?.currentWorkoutPlan
            if (workoutPlan != null) {
                val serializedPlan = Gson().toJson(workoutPlan)
                openPlan(serializedPlan, Section.WorkoutPlans)
            } else {
                showNoPlanMessage()
            }
        } else {
            openWorkoutPlanNew()
        }
    }

    private fun openWorkoutPlanNew() {
        // Unlike the diet and supplement paths, there is no "No Plan added" alert here; navigation
        // happens even when the user has no new-style plan.
        openPlanNew(DataManager.shared.currentUser?.currentWorkoutPlanNew?.uuid ?: "")
    }

    private fun openSupplementPlan() {
        val planId = DataManager.shared.currentUser?.supplement_plan_id
        if (planId != null) {
            val plan = KIOSupplementPlan(
                uuid = planId,
                supplement_plan_name = DataManager.shared.currentUser?.supplementplanName
            )
            val serializedPlan = Gson().toJson(plan)
            openPlan(serializedPlan, Section.SupplementPlans)
        } else {
            showNoPlanMessage()
        }
    }

    private fun showNoPlanMessage() {
        controller.activity?.let {
            it.showAlert(
                null,
                "No Plan added",
                "Ok",
                { _, _ -> }
            )
        }
    }

    /**
     * Shared by diet, supplement and old-API workout plans. The plan JSON goes under "plan", the
     * Section under "plansSection" and the user JSON under "user".
     */
    private fun openPlan(plan: String, type: Section) {
        val bundle = Bundle()
        bundle.putSerializable("plansSection", type)
        bundle.putString("plan", plan)
        bundle.putSerializable("user", Gson().toJson(DataManager.shared.currentUser))


        val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
        dialogNavController?.navigateTo(R.id.viewPlanContainerFragment, bundle)
    }

    /**
     * For the new workout screen only the plan uuid is passed, under "planuuid", together with the
     * user JSON.
     */
    private fun openPlanNew(planUuid: String) {
        val bundle = Bundle()
        bundle.putString("planuuid", planUuid)
        bundle.putSerializable("user", Gson().toJson(DataManager.shared.currentUser))
        val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
        dialogNavController?.navigateTo(R.id.viewWorkoutPlanFragment, bundle)
    }

    private fun openProfile() {
        val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
        dialogNavController?.navigateTo(R.id.profileFragment)
    }

    private fun openMessages() {
        // Ignore the tap while the steps counter view is not ready yet
        if (controller.binding?.tvStepsCounter?.isViewReady == false) {
            return
        }
        startChannelListActivity()
    }

    /**
     * Starts a separate activity rather than navigating within the top NavController like the
     * other header buttons.
     */
    private fun startChannelListActivity() {
        controller.context?.let {
            ChannelListActivity.start(
                context = it,
                userId = DataManager.shared.currentUser?.uuid,
                chatNavType = ChatNavType.CLIENT.value // this is always client type
            )
        }
    }

    private fun openNotifications() {
        val dialogNavController = controller.context?.let { getActivity(it) }?.topNavController()
        dialogNavController?.navigateTo(R.id.notificationsFragment)
    }

    /**
     * Decides between resuming a saved check-in and starting fresh.
     */
    fun checkInPressed() {

        // Check if current saved check in is required to be continue
        val checkInSaved = DataManager.shared.getSavedString("FillCheckIn.currentCheckIn")
        var savedCheckIn: KIOCheckInForm? = null
        try {
            savedCheckIn = Gson().fromJson(checkInSaved, KIOCheckInForm::class.java)
        } catch (e: java.lang.Exception) {
            savedCheckIn = null
        }
        // A saved form is only offered when its uuid matches the user's current check_in_form_id.
        // A form saved for a different check-in is treated as absent, and its cache is cleared
        // below.
        if (savedCheckIn != null && savedCheckIn.uuid == DataManager.shared.currentUser?.check_in_form_id) {

            // When this flag is set, the saved data is resumed directly without asking.
            if (DataManager.shared.getBoolean("FillDailyCheckIn.unableToSycnh", false)) {
                moveToCheckIn()
                return
            }
            val savedDate = DataManager.shared.getSavedString("FillCheckIn.dateCheckIn")
            // The saved date goes into the question in parentheses, for example " (" + savedDate +
            // ")". Without a date the question has no suffix.
            val dateSuffix = if (savedDate != null) " (" + savedDate + ")" else ""
            controller.activity?.let {
                // Three choices. Continue keeps the cached answers, Cancel does nothing, and Start
                // new form clears the screen cache before opening.
                it.showAlert(
                    null,
                    "Looks like you have answered some of the questions already" + dateSuffix + ".\nDo you want to continue with this data or clear form and start again?",
                    "Continue",
                    { dialog, _ ->
                        moveToCheckIn()
                        dialog.dismiss()
                    },
                    "Cancel",
                    { dialog, _ ->
                        dialog.dismiss()
                    },
                    "Start new form",
                    { dialog, _ ->
                        FillCheckInViewModel.clearScreenCache()
                        moveToCheckIn()
                        dialog.dismiss()
                    }
                )
            }
            return
        }
        FillCheckInViewModel.clearScreenCache()
        moveToCheckIn()
    }

    /**
     * Always opens the user's current check-in form by id and name. Whether cached answers show
     * depends on whether the cache was cleared first.
     */
    fun moveToCheckIn() {
        val bundle = Bundle()
        val checkInForm = KIOCheckInForm(uuid = DataManager.shared.currentUser?.check_in_form_id, checkinName = DataManager.shared.currentUser?.checkinName)
        val serializedCheckIn = Gson().toJson(checkInForm)
        bundle.putString("checkInForm", serializedCheckIn)

        val activity = controller.context?.let { getActivity(it) }
        activity?.topNavController()?.navigateTo(R.id.fillCheckInFragment, bundle)
    }

    /**
     * Runs only when viewAsClientUUID is null and the user is a client. For example,
     * initialqa_fill 1 with qa_isReset 1 opens the questionnaire, while initialqa_fill 1 with
     * qa_isReset null does not.
     */
    private fun checkInitQnA() {
        val user = DataManager.shared.currentUser
        if (DataManager.shared.viewAsClientUUID == null &&
            user != null &&
            user.isClient &&
            ((user.initialqa_fill == 0) || (( user.qa_isReset != null && user.qa_isReset == 1))) ) {
                moveToInitQnA()
        }
    }

    /**
     * Reuses the check-in screen with the questionnaire form and isQnA set to true. Nothing opens
     * when questionnaire_form_id is null.
     */
    private fun moveToInitQnA() {
        DataManager.shared.currentUser?.let { user->
            user.questionnaire_form_id?.let {
                val bundle = Bundle()
                val checkInForm = KIOCheckInForm(
                    uuid = it,
                    checkinName = user.questionnairesname
                )
                val serializedCheckIn = Gson().toJson(checkInForm)
                bundle.putString("checkInForm", serializedCheckIn)
                bundle.putBoolean("isQnA", true)

                val activity = controller.context?.let { context -> getActivity(context) }
                activity?.topNavController()?.navigateTo(R.id.fillCheckInFragment, bundle)
            }
        }
    }

    /**
     * The countdown flag needs a non-empty string: "" gives false but is still saved, and null
     * gives false and is not saved.
     */
    private fun saveCoachGoalCountdown(goalCountdown: String?, goalTitle: String?) {
        presenter?.isClientHasGoalCountDown = goalCountdown != null && goalCountdown.length > 0
        if(goalCountdown!= null)
        DataManager.shared.saveClientGoalCountdown(goalCountdown)

        // Each refresh stops the old monitor's countdown and builds a new monitor. If binding is
        // null, the monitor becomes null and the countdown is not updated.
        goalMonitor?.stopGoalCountdownTimer()
        goalMonitor =
            controller.binding?.clientGoalCountdownView?.let { ClientGoalMonitor(it, goalTitle) }

        checkClientGoalStatus()
    }

    /**
     * The check is deferred through the fragment with 1000. The flag is read when the job runs,
     * not when it is scheduled, so a later refresh can change the outcome.
     */
    fun checkClientGoalStatus() {
        controller.runDelayedJobOfTransition(1000) {
            if (presenter?.isClientHasGoalCountDown == true) {
                goalMonitor?.updateGoalStatus()
            }
        }
    }

    /**
     * Only stops the current monitor's timer. checkClientGoalStatus can resume updates later.
     */
    fun stopClientGoalStatus() {
        goalMonitor?.stopGoalCountdownTimer()
    }

    /**
     * The header and section visibility are refreshed inside the block handed to updateProfile, so
     * they follow whatever that call completes.
     */
    fun updateHeader() {
        controller.updateProfile {
            presenter?.setHeader()
            presenter?.checkSections()
        }
    }


    /**
     * Unread Messages Badge
     **/

    fun updateBadgesFromBroadcast(badgeType: String?) {
        // Kotlin's nullable equals lets a null badgeType reach this check without throwing. Any
        // value that doesn't equal the chat type shows the notifications badge instead.
        if (badgeType.equals(NotificationType.ChatNew.value)) {
            controller.binding?.headerView?.messagesBadge?.visibility = View.VISIBLE
        } else {
            controller.binding?.headerView?.notificationsBadge?.visibility = View.VISIBLE
        }
    }

    /**
     * requireContext throws when the fragment isn't attached, so register and unregister only
     * while it is attached. Each register call should be matched by one unregister.
     */
    fun registerBadgesBroadcastReceiver() {
        badgesBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(controller.requireContext())
                .registerReceiver(it, IntentFilter(RemoteMessageData.UPDATE_BADGE.value))
        }
    }

    fun unRegisterBadgesBroadcastReceiver() {
        badgesBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(controller.requireContext())
                .unregisterReceiver(it)
        }
    }

}

/*
 * Drives the check-in viewing screen by linking the fragment, its presenter and the shared view
 * model to the network API. Creation builds the presenter, attaches click listeners and LiveData
 * observers, and then fetches the client's check-ins and profile when the view model lacks them.
 * Fetched data is written into the view model's LiveData, and the observers pass it on to the
 * presenter, so data flows from the API to the view model to the screen. Delete and complete act
 * by index on the same clientsCheckIns list, and chat button visibility depends on the loaded
 * user's assign_to.
 */
package com.valterel.kahunas.checkIn.viewCheckIn

import android.os.Bundle
import android.view.View
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.ChatConstants
import com.valterel.kahunas.chat.newChat.activity.ChannelListActivity
import com.valterel.kahunas.chat.newChat.data.ChatNavType
import com.valterel.kahunas.chat.newChat.data.MessageListParams
import com.valterel.kahunas.coach.clientView.ClientViewActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson

/**
 * Registers observers against controller.viewLifecycleOwner during construction, so the fragment
 * must already have its view when this is created.
 */
class ViewCheckInContainerProvider(var controller: ViewCheckInContainerFragment, var viewModel: ViewCheckInShareViewModel) {
    /**
     * Assigned only in init, before initTargets runs, because initTargets reads
     * presenter?.userView and every later call goes through it.
     */
    private var presenter: ViewCheckInContainerPresenter? = null

    /**
     * Observers are attached before any fetch so asynchronous results reach the presenter;
     * LiveData also delivers an already-cached list to a new observer, which renders it without
     * refetching.
     */
    init {
        presenter = ViewCheckInContainerPresenter(controller)
        initTargets()
        val items = viewModel.clientsCheckIns.value
        // A null or empty list triggers a fetch; a non-empty cached list is reused as is.
        if (items.isNullOrEmpty()) {
            loadData()
        }
        // The profile is fetched only when none is cached and the signed-in user exists and is not
        // a client; if DataManager has no current user, nothing is fetched.
        if (viewModel.currentUser.value == null) {
            DataManager.shared.currentUser?.let {
                if (!it.isClient)
                    getUser()
            }
        }
        // Uses whatever user is cached now; getUser runs this again once the profile arrives.
        checkAndHideChatBtn()
    }

    private fun initTargets() {
        controller.binding?.headerView?.backBtn?.setOnClickListener { controller.activity?.onBackPressed() }

        // The page index is the position of the current check-in's uuid, e.g. items [A, B, C] with
        // B current gives 1; indexOfFirst yields -1 when no uuid matches, and 0 is used only when
        // the list itself is null.
        viewModel.clientsCheckIns.observe(controller.viewLifecycleOwner) { items ->
            presenter?.setupPages(items, items?.indexOfFirst { it.uuid == viewModel.currentCheckIn.value?.uuid } ?: 0, viewModel.isQnA)
        }
        // Null values are skipped, so clearing the user leaves the last one shown.
        viewModel.currentUser.observe(controller.viewLifecycleOwner) {
            it?.let { presenter?.setUser(it) }
        }

        // Opens the client view only after a user has been loaded.
        presenter?.userView?.setOnClickListener {
            viewModel.currentUser.value?.let { user -> controller.context?.let { context -> ClientViewActivity.start(context, user) } }
        }
        controller.binding?.chatButton?.setOnClickListener {
            navigateToChat()
        }
    }

    /**
     * Q&A mode shows just the current check-in as a single page, with no request, and leaves
     * clientsCheckIns untouched; otherwise the uuid comes from the check-in's user_uuid, falling
     * back to the cached user, and nothing happens if both are null.
     */
    fun loadData() {
        if (viewModel.isQnA) {
            viewModel.currentCheckIn.value?.let { checkIn ->
                presenter?.setupPages(arrayListOf(checkIn), 0, viewModel.isQnA)
            }
        } else {
            (viewModel.currentCheckIn.value?.user_uuid ?: viewModel.currentUser.value?.uuid)?.let { uuid ->
                ApiClient.clientCheckIns(uuid, 1, object : ApiHelper.ApiRequestCallback {
                    override fun onResponse(response: ApiResponse?) {
                        try {
                            // Any parse error, such as data that is not a JSON array, lands in the
                            // catch and leaves the list unchanged.
                            val array: Array<KIOCheckIn> = Gson().fromJson(response?.data?.asJsonArray, Array<KIOCheckIn>::class.java)
                            // Keeps every entry whose is_draft is not 1, so null or 0 both count
                            // as published.
                            viewModel.clientsCheckIns.value = ArrayList(array.filter { it.is_draft != 1 })
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                        // Failure messages containing "found" in any letter case are suppressed,
                        // e.g. "Not Found" shows nothing, while other messages are shown.
                        if (!(message ?: "").contains("found", true)) {
                            controller.activity?.let {
                                it.showFailureMessage(message)
                            }
                        }
                    }

                })
            }
        }
    }

    /**
     * Uses the same uuid fallback as loadData and writes the result to currentUser, which the
     * observer forwards to the presenter.
     */
    fun getUser() {
        (viewModel.currentCheckIn.value?.user_uuid ?: viewModel.currentUser.value?.uuid)?.let { uuid ->
            ApiClient.client(uuid, object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    val user: KIOUser = Gson().fromJson(response?.data?.asJsonObject, KIOUser::class.java)
                    // Fills uuid from the response's UUID, or else from the check-in or the cached
                    // user, so the client view and chat calls have an id.
                    user.uuid = user.UUID ?: viewModel.currentCheckIn.value?.user_uuid ?: viewModel.currentUser.value?.uuid
                    viewModel.currentUser.value = user
                    checkAndHideChatBtn()
                }

                // On failure currentUser stays as it was and the chat button keeps the state set
                // in init.
                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                }
            })
        }
    }

    /**
     * Passes the check-in's uuid, and its UTC date only when one exists, to the fill screen under
     * fixed bundle keys.
     */
    fun editCheckIn() {
        val bundle = Bundle()
        bundle.putString("edit_checkin_uuid", viewModel.currentCheckIn.value?.uuid)
        viewModel.currentCheckIn.value?.date_utc?.let {
            bundle.putLong("edit_checkin_time", it)
        }
        // Kept on the shared view model instead of the bundle and set before navigating; nothing
        // in this class resets it.
        viewModel.isEditCheckIn = true
        // Navigation is silently skipped if the context, activity or top nav controller is
        // missing.
        controller.context?.let { context ->
            Extensions.getActivity(context)?.let { activity ->
                activity.topNavController()?.let { topNavController ->
                    topNavController.navigateTo(R.id.fillCheckInFragment, bundle)
                }
            }
        }
    }

    /**
     * Indexes at or past the list size are ignored; the call uses the numeric id when present,
     * otherwise the uuid.
     */
    fun deleteCheckInAt(index: Int) {
        if ((viewModel.clientsCheckIns.value?.size ?: 0) > index) {
            viewModel.clientsCheckIns.value?.get(index)?.let { checkIn ->
                (checkIn.id ?: checkIn.uuid)?.let { checkInId ->
                    ApiClient.deleteCheckIn(checkInId, object : ApiHelper.ApiRequestCallback {
                        override fun onResponse(response: ApiResponse?) {
                            // On success the screen is left with a back press; the cached list is
                            // not changed here.
                            controller.activity?.onBackPressed()
                        }

                        override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                            controller.activity?.let {
                                it.showFailureMessage(message)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Asks for confirmation first, and only for a check-in that has a uuid.
     */
    fun completeCheckInPressedAt(index: Int) {
        if ((viewModel.clientsCheckIns.value?.size ?: 0) > index) {
            viewModel.clientsCheckIns.value?.get(index)?.let { item ->
                item.uuid?.let {
                    controller.activity?.let { activity ->
                        activity.showAlert(
                            "",
                            activity.getString(R.string.complete_this_check_in),
                            activity.getString(R.string.action_complete),
                            { dialog, _ ->
                                completeCheckIndAt(index)
                                dialog.dismiss()
                            },
                            activity.getString(R.string.action_cancel),
                            { dialog, _ ->
                                dialog.dismiss()
                            })
                    }
                }
            }
        }
    }

    /**
     * Sends the completion request for the entry at index after checking the index and uuid again.
     */
    fun completeCheckIndAt(index: Int) {
        if ((viewModel.clientsCheckIns.value?.size ?: 0) > index) {
            viewModel.clientsCheckIns.value?.get(index)?.let { item ->
                item.uuid?.let {
                    ApiClient.completeCheckIn(it, object : ApiHelper.ApiRequestCallback {
                        // Success only shows an alert; the cached check-in's state is not updated
                        // here.
                        override fun onResponse(response: ApiResponse?) {
                            controller.activity?.let { activity ->
                                activity.showAlert(
                                    activity.getString(R.string.action_completed),
                                    activity.getString(R.string.check_in_details_status_change),
                                    activity.getString(R.string.action_ok),
                                    { dialog, _ ->
                                        dialog.dismiss()
                                    })
                            }
                        }

                        override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                            controller.activity?.let {
                                it.showFailureMessage(message)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Hides the button only when the loaded user is assigned to someone other than the signed-in
     * user, e.g. assign_to "u2" with signed-in "u1" gives GONE; with no user loaded or an empty
     * assign_to, it stays visible.
     */
    private fun checkAndHideChatBtn() {
        if (viewModel.currentUser.value?.assign_to.isNullOrEmpty()) {
            controller.binding?.chatButton?.visibility = View.VISIBLE
        } else {
            if (viewModel.currentUser.value?.assign_to != DataManager.shared.currentUser?.uuid)
                controller.binding?.chatButton?.visibility = View.GONE
            else
                controller.binding?.chatButton?.visibility = View.VISIBLE
        }
    }

    /**
     * The check-in reply chat is used only when replies are enabled and the screen is not Q&A;
     * otherwise the direct channel list opens.
     */
    private fun navigateToChat() {
        if (DataManager.enableCheckInReply && !viewModel.isQnA) {
            viewModel.currentCheckIn.value?.let {
                // Joins the day, the formatted date and the name; formatDate already appends a
                // comma, so "Monday", "3 Mar," and "Weekly" give "Monday, 3 Mar, Weekly".
                val checkinName = it.checkin_day_utc + ", " + (formatDate("d MMM") ?: "") + " " + it.checkin_name
                // Becomes an empty string when no user has been loaded.
                val userUuid = viewModel.currentUser.value?.uuid ?: ""
                // Carries the trailing comma from formatDate whenever date_utc is set.
                val date = formatDate("yyyy-MM-dd") ?: ""
                val replyParams = MessageListParams(
                    "", userUuid, false, true, date, checkinName, ChatConstants.TYPE_CHECK_IN_REPLY, it.uuid
                )
                sendCheckInReply(replyParams)
            } ?: run {
                val errorMessage = controller.resources.getString(R.string.error_sending_check_in_reply)
                showErrorMessage(errorMessage)
            }
        } else {
            startChannelListActivity()
        }
    }

    private fun sendCheckInReply(messageListParams: MessageListParams) {
        // A detached fragment has no context, which leads to the error alert.
        controller.context?.let { context ->
            ChannelListActivity.start(
                context, viewModel.currentUser.value?.uuid, ChatNavType.COACH_CHECK_IN_REPLY.value, messageListParams
            )
        } ?: run {
            val errorMessage = controller.resources.getString(R.string.error_sending_check_in_reply)
            showErrorMessage(errorMessage)
        }
    }

    private fun startChannelListActivity() {
        // Uses the same context check as sendCheckInReply, with a general error message.
        controller.context?.let { context ->
            ChannelListActivity.start(context, viewModel.currentUser.value?.uuid, ChatNavType.COACH_DIRECT_USER.value)
        } ?: run {
            val errorMessage = controller.resources.getString(R.string.error_occured_details)
            showErrorMessage(errorMessage)
        }
    }

    private fun showErrorMessage(error: String) {
        // The alert appears only if the context resolves to an activity; otherwise the message is
        // dropped.
        controller.context?.let { context ->
            Extensions.getActivity(context)?.let { activity ->
                activity.showAlert(
                    controller.resources.getString(R.string.error_occured),
                    error,
                    controller.resources.getString(R.string.action_ok),
                    { dialog, _ ->
                        dialog.dismiss()
                    })
            }
        }
    }

    /**
     * Returns null when there is no check-in or date_utc, and otherwise the local-time string with
     * a comma appended, e.g. "d MMM" gives "3 Mar,".
     */
    private fun formatDate(format: String): String? {
        var formatedDate =
            viewModel.currentCheckIn.value?.date_utc?.let {
                DateTimeUtils.formatUnixTimeStampToLocalDateTime(it, format)
            }
        if (!formatedDate.isNullOrEmpty())
            formatedDate += ","
        return formatedDate
    }
}

/*
 * Drives the notifications screen: it wires user actions to the API and feeds results through the
 * view model into the presenter. Loaded pages go into viewModel.notificationsList. The observer on
 * that list then passes viewModel.filteredArray() to the presenter. viewModel.pagination,
 * viewModel.loadMoreEnabled and the swipe spinner's isRefreshing flag together hold the paging
 * state that the scroll, refresh and response handlers share. Each read action ends by reloading
 * page 1 on success.
 */
package com.valterel.kahunas.notifications

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.remoteMessages.KIONotification
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson

class NotificationsProvider (var controller:NotificationsFragment, var viewModel:NotificationsViewModel){

    private val TAG = javaClass.simpleName
    private var presenter:NotificationsPresenter? = null


    init {

        // The presenter must exist before initTargets runs, because setupRecycler attaches
        // listeners to its adapter, swipe layout and scroll view through safe calls that would
        // otherwise do nothing.
        presenter = NotificationsPresenter(controller)
        initTargets()
        // Listeners are attached before the first request, so its response reaches the observer
        // and the spinner logic.
        refreshData()
    }


    private fun initTargets(){

        registerBackPressed()

        controller.binding?.headerView?.backButton?.setOnClickListener {
            handleBackButtonAction()
        }

        controller.binding?.readAllButton?.setOnClickListener {
            val notification = viewModel.notificationsList.value?.firstOrNull { it.isNotificationUnRead() }
            if (viewModel.notificationsList.value?.isNotEmpty() == true && notification != null){
                // A non-empty selectedUser leads to the id-based read of the filtered items;
                // otherwise the server-wide read-all endpoint is used.
                if (viewModel.selectedUser?.isNotEmpty() == true){
                    readAllNotifications()
                }else{
                    readAllNotificationsNew()
                }
            }
        }

        // Bound to the view lifecycle, so every change to the list redraws with the filtered
        // subset rather than the raw list.
        viewModel.notificationsList.observe(controller.viewLifecycleOwner) {
            presenter?.updateList(viewModel.filteredArray())
        }

        setupRecycler()
    }


    fun setupRecycler(){

        // A tap sends a read request for that single id, and the item's action runs whether or not
        // that request succeeds; the action runs only when an activity can be found from the
        // context.
        presenter?.adapter?.setOnItemClick {
            if (it.notification_id != null){
                readNotifications(it.notification_id!!)
            }

            controller.context?.let { context ->
                Extensions.getActivity(context)?.let { activity ->
                    it.performAction(activity)
                }
            }
        }

        presenter?.swipeRefreshLayout?.setOnRefreshListener {
            // Pull-to-refresh resets paging, so a scroll to the bottom before the response arrives
            // falls back to page 1.
            viewModel.loadMoreEnabled = true
            viewModel.pagination = null
            loadData(1)
        }

        // Load the next page once the scroll view reaches its bottom
        presenter?.scrollView?.setOnScrollChangeListener { v: androidx.core.widget.NestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {
                // The spinner is switched on here and turned off in either callback of loadData;
                // while it shows, a page request is pending and no other is sent.
                if (viewModel.loadMoreEnabled && presenter?.swipeRefreshLayout?.isRefreshing != true) {
                    presenter?.swipeRefreshLayout?.isRefreshing = true
                    loadData(viewModel.pagination?.nextpage ?: 1)
                }
            }
        }

    }


    fun refreshData(){
        loadData(1)
    }


    fun loadData(page:Int){

        ApiClient.allNotifications(page,object : ApiHelper.ApiRequestCallback{
            override fun onResponse(response: ApiResponse?) {

                Extensions.logLargeString(response?.data.toString(), response?.data.toString())

                // For example, nextpage 3 keeps paging on, while nextpage 0 or a missing
                // pagination turns it off.
                viewModel.pagination = response?.pagination
                presenter?.swipeRefreshLayout?.isRefreshing = false
                viewModel.loadMoreEnabled = (viewModel.pagination?.nextpage ?: 0) > 0

                val dataList = ArrayList<KIONotification>()
                // Later pages are appended to the current list and page 1 replaces it: with 20
                // items shown, page 2 with 20 more gives 40.
                if ((viewModel.pagination?.page ?: 1) > 1) {
                    dataList.addAll(viewModel.notificationsList.value ?: emptyList())
                }

                // If parsing fails, the list stays as it was; the spinner has already been stopped
                // above.
                try {
                    val data: Array<KIONotification> = Gson().fromJson(response?.data?.asJsonArray,
                        Array<KIONotification>::class.java
                    )
                    dataList.addAll(data.asList())
                    viewModel.notificationsList.value = dataList
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {

                presenter?.swipeRefreshLayout?.isRefreshing = false
                // A failure message containing "found" is treated as the end of the list: paging
                // stops and the current list is redrawn instead of showing an error.
                if (message?.contains("found", ignoreCase = true) == true){
                    viewModel.loadMoreEnabled = false
                    presenter?.updateList(viewModel.filteredArray())
                }else{
                    controller.activity?.let { Extensions.showFailureMessage(it,message)}
                }

            }
        })
    }


    private fun readAllNotifications(){
        val commaSeparatedIds = StringBuilder()
        val newNotifications = ArrayList<KIONotification>()

        // Builds ids like "12,15,20" with no trailing comma from the notifications that have an
        // id, and marks each notification read locally.
        viewModel.filteredArray()?.forEach { notification ->
            notification.notification_id?.let { id ->
                if (commaSeparatedIds.isNotEmpty()) {
                    commaSeparatedIds.append(",")
                }
                commaSeparatedIds.append(id)
            }
            // Every filtered item gets status "1", even one without an id that is never sent.
            notification.status = "1"
            newNotifications.add(notification)
        }

        val idString = commaSeparatedIds.toString()
        readNotifications(idString)

        // The list redraws at once, before the server answers; the reload after a successful read
        // then replaces it.
        presenter?.updateList(newNotifications)

    }


    /**
     * This is shared by item taps and read-all; on success it reloads from page 1, which drops any
     * later pages already loaded.
     */
    private fun readNotifications(idString:String){
        ApiClient.readNotification(idString,object : ApiHelper.ApiRequestCallback{
            override fun onResponse(response: ApiResponse?) {
                refreshData()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                controller.activity?.let {
                    Extensions.showFailureMessage(it,message)
                }
            }
        })
    }


    private fun readAllNotificationsNew(){
        // No ids are sent; a successful response reloads page 1.
        ApiClient.readAllNotificationsNew(object : ApiHelper.ApiRequestCallback{
            override fun onResponse(response: ApiResponse?) {
                Log.w(TAG, "onResponse: " +response )
                refreshData()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {

                controller.activity?.let {
                    Extensions.showFailureMessage(it,message)
                }
            }
        })
    }


    private fun registerBackPressed() {
        // The callback is enabled from the start and scoped to the view lifecycle, so system back
        // always runs handleBackButtonAction while the view exists.
        controller.activity?.onBackPressedDispatcher?.addCallback(controller.viewLifecycleOwner, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackButtonAction()
            }
        })
    }


    private fun handleBackButtonAction() {
        // A coach returns within the navigation stack; any other user sets the home page refresh
        // flag and closes the activity.
        if (DataManager.shared.currentUser?.isCoach == true) {
            controller.findNavController().popBackStack()
        } else {
            DataManager.shared.saveBoolean("showRefreshHomePage", true)
            controller.activity?.finish()
        }
    }

}

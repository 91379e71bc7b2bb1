/*
 * Pages through a client's check-ins from ApiClient.clientCheckIns into one growing list that
 * backs the adapter. nextPage and loading are the shared state: loadPage refuses to start while a
 * request is in flight or after the last page, and both callbacks reset loading first. The first
 * load and the scroll listener both go through loadPage, so reaching the bottom again and again
 * does not start overlapping requests.
 */
package com.valterel.kahunas.checkIn.checkIns

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentClientCheckInsBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

/**
 * A client's check-ins (destination clientCheckInsFragment; arg user as JSON, else the signed-in
 * user), newest first; the next page loads when the list is scrolled to its end.
 */
class ClientCheckInsFragment : BaseFragment<FragmentClientCheckInsBinding>(FragmentClientCheckInsBinding::inflate) {

    private val adapter = CheckInsAdapter()
    private val items = ArrayList<KIOCheckIn>()
    /** The page to load next; 0 once the last one came. */
    private var nextPage = 1
    private var loading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no user argument Gson returns null and the signed-in user is used; if there is
        // neither, the list is not set up.
        val user = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java) ?: DataManager.shared.currentUser
        binding?.headerView?.apply {
            titleTextView.text = Section.CheckIns.title
            backButton.setOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        }
        // Reset on each view because these fields belong to the fragment and outlive a view that
        // is rebuilt.
        items.clear()
        nextPage = 1
        val uuid = user?.uuid ?: return
        binding?.checkInsRecyclerView?.let { list ->
            list.layoutManager = LinearLayoutManager(list.context)
            list.adapter = adapter
            list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false once the list cannot scroll further down, so
                    // the last row is visible.
                    if (!recyclerView.canScrollVertically(1)) loadPage(uuid)
                }
            })
        }
        loadPage(uuid)
    }

    private fun loadPage(uuid: String) {
        // nextPage 0 marks the end, so no request is made after the last page or after a failure.
        if (loading || nextPage == 0) return
        loading = true
        ApiClient.clientCheckIns(uuid, nextPage, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                loading = false
                // The view may be gone when the answer arrives; loading was reset first, so a new
                // view can still load.
                if (view == null) return
                items.addAll(Gson().fromJson(response?.data, Array<KIOCheckIn>::class.java).orEmpty())
                // Example: a response with nextpage 3 makes the next scroll to the bottom request
                // page 3; with no pagination it becomes 0 and paging stops.
                nextPage = response?.pagination?.nextpage ?: 0
                adapter.updateItems(items)
                binding?.emptyTextView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                loading = false
                // Any failure ends paging for this view, even one after the first page.
                nextPage = 0
                if (view == null) return
                binding?.emptyTextView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                // "No check-ins found" is the empty list, not an error.
                if (!(message ?: "").contains("found", true)) activity?.showFailureMessage(message)
            }
        })
    }
}

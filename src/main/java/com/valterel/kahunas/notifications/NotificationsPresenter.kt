/*
 * Wires the notifications layout once, at construction. It sets the header title, keeps the
 * pull-to-refresh and scroll views for the caller, and attaches a vertical list backed by a
 * NotificationsAdapter. updateList then feeds that adapter.
 */
package com.valterel.kahunas.notifications

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valterel.kahunas.R
import com.valterel.kahunas.remoteMessages.KIONotification

/** The list's views: title, pull-to-refresh, the scroll view that pages on, and the list. */
class NotificationsPresenter(var controller: NotificationsFragment) {
    var adapter: NotificationsAdapter? = NotificationsAdapter()
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var scrollView: NestedScrollView? = null

    init {
        // When the fragment's binding is null here, every view stays null and nothing is attached.
        val binding = controller.binding
        binding?.headerView?.titleTextView?.text = controller.getString(R.string.notifications)
        swipeRefreshLayout = binding?.swipeRefreshLayout
        scrollView = binding?.scrollView
        binding?.notificationsRecyclerView?.layoutManager = LinearLayoutManager(controller.context)
        binding?.notificationsRecyclerView?.adapter = adapter
    }

    fun updateList(list: List<KIONotification>?) {
        // A null list clears all rows.
        adapter?.setItems(list ?: emptyList())
    }
}

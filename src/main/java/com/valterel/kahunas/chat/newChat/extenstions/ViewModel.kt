package com.valterel.kahunas.chat.newChat.extenstions

import androidx.lifecycle.LifecycleOwner
import com.valterel.kahunas.chat.newChat.activity.CustomSearchViewModel
import io.getstream.chat.android.state.utils.EventObserver
import io.getstream.chat.android.ui.feature.search.list.SearchResultListView

/**
 * Binds the logic to the view, making sure all user events are propagated
 * to [CustomSearchViewModel] and all state change events propagate back to the [SearchResultListView].
 */
fun CustomSearchViewModel.bind(
    view: SearchResultListView,
    cid: String,
    lifecycleOwner: LifecycleOwner,
) {
    // react to state changes
    state.observe(lifecycleOwner) { state ->

        if (state.isLoading) {
            // While loading, the pagination flag is not touched; it keeps the value set by the
            // last loaded state.
            view.showLoading()
        } else {
            // The query goes along with the results, so the view shows them for the search that
            // produced them.
            view.showMessages(state.query, state.results)

            // Pagination stays off while a page is loading and when there are no results, so an
            // empty search never requests more.
            view.setPaginationEnabled(!state.isLoadingMore && state.results.isNotEmpty())
        }
    }

    // The error's content is not used; every error shows the same view.
    errorEvents.observe(
        lifecycleOwner,
        EventObserver {
            // EventObserver delivers each error once, so a configuration change does not show the
            // same error again.
            view.showError()
        },
    )

    // user actions
    view.setLoadMoreListener {
        // Each load-more request reuses the cid given at bind time.
        loadMore(cid)
    }
}

/*
 * Pages through one query's message search in a channel with chatClient.searchMessages and appends
 * each page to the LiveData state. A failed page posts an error event and leaves the results as
 * they were.
 */
package com.valterel.kahunas.chat.newChat.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.state.utils.Event
import io.getstream.result.Result

/**
 * Message search within one channel: the results of the current query, a page at a time.
 */
class CustomSearchViewModel(private val chatClient: ChatClient = ChatClient.instance()) : ViewModel() {

    /**
     * results only grows by appending pages, and isLoadingMore stops a second page request from
     * overlapping the first.
     */
    data class State(
        val query: String = "",
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val results: List<Message> = emptyList(),
    )

    private val _state = MutableLiveData(State())
    val state: LiveData<State> = _state

    /**
     * A new Event with no data is posted for each failed page load.
     */
    private val _errorEvents = MutableLiveData<Event<Unit>>()
    val errorEvents: LiveData<Event<Unit>> = _errorEvents

    /** Loads the next page of the query's results in the channel cid. */
    fun loadMore(cid: String) {
        val current = _state.value ?: return
        // An empty query, or a load already running, returns here, so at most one request is in
        // flight.
        if (current.query.isEmpty() || current.isLoading || current.isLoadingMore) return
        _state.value = current.copy(isLoadingMore = true)
        // The offset is the count of results already held. For example, with 60 messages loaded
        // and PAGE_SIZE 30, the next request asks for offset 60, limit 30.
        chatClient.searchMessages(current.query, cid, current.results.size, PAGE_SIZE).enqueue { result ->
            val latest = _state.value ?: current
            if (result is Result.Success) {
                _state.value = latest.copy(isLoadingMore = false, results = latest.results + result.value)
            } else {
                _state.value = latest.copy(isLoadingMore = false)
                _errorEvents.value = Event(Unit)
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 30
    }
}

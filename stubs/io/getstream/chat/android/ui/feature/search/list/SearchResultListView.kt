// Stand-in for the Stream Chat SDK's SearchResultListView (io.getstream.chat.android.ui.feature.search.list), not
// the real library: shows loading, an error, or the messages found, with a "Load more" row while pagination is on.
package io.getstream.chat.android.ui.feature.search.list

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.ui.common.Row
import io.getstream.chat.android.ui.common.column
import io.getstream.chat.android.ui.common.showRows

/**
 * Draws a searching, failed or results state as plain rows in a ScrollView, and
 * setPaginationEnabled redraws the stored results; more results are asked for only by tapping a
 * "Load more" row, while the SDK view asks for them as its list scrolls to the end.
 */
class SearchResultListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    fun interface LoadMoreListener {
        fun onLoadMoreRequested()
    }

    fun interface SearchResultSelectedListener {
        fun onSearchResultSelected(message: Message)
    }

    private val rows = LinearLayout(context).column().also { addView(it) }
    private var query = ""
    private var messages: List<Message>? = null
    private var paginationEnabled = false
    private var loadMoreListener: LoadMoreListener? = null
    private var selectedListener: SearchResultSelectedListener? = null

    fun showLoading() {
        messages = null
        rows.showRows(emptyList(), "Searching…")
    }

    fun showMessages(query: String, messages: List<Message>) {
        this.query = query
        this.messages = messages
        val found = messages.map { message ->
            Row("${message.user.name.ifEmpty { message.user.id }}: ${message.text}") { selectedListener?.onSearchResultSelected(message) }
        }
        val more = if (paginationEnabled && messages.isNotEmpty()) listOf(Row("Load more") { loadMoreListener?.onLoadMoreRequested() }) else emptyList()
        rows.showRows(if (found.isEmpty()) found else listOf(Row("${messages.size} results for \"$query\"")) + found + more, "No results for \"$query\"")
    }

    fun showError() {
        messages = null
        rows.showRows(emptyList(), "Search failed")
    }

    fun setPaginationEnabled(enabled: Boolean) {
        paginationEnabled = enabled
        messages?.let { showMessages(query, it) }
    }

    fun setLoadMoreListener(listener: LoadMoreListener?) {
        loadMoreListener = listener
    }

    fun setSearchResultSelectedListener(listener: SearchResultSelectedListener?) {
        selectedListener = listener
    }
}

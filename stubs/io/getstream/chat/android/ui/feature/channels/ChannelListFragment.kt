// Stand-in for the Stream Chat SDK's ChannelListFragment (io.getstream.chat.android.ui.feature.channels), not the
// real library: a header (argument show_header), a search field (show_search) and the connected user's channels
// from the stand-in ChatClient, in the theme of theme_res_id. A tapped channel, or a tapped search result's
// channel, goes to the ChannelListItemClickListener that the parent fragment or the activity is.
package io.getstream.chat.android.ui.feature.channels

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.Channel
import io.getstream.chat.android.ui.feature.channels.header.ChannelListHeaderView
import io.getstream.chat.android.ui.feature.channels.list.ChannelListView
import io.getstream.chat.android.ui.feature.search.list.SearchResultListView
import io.getstream.chat.android.ui.viewmodel.channels.ChannelListHeaderViewModel
import io.getstream.chat.android.ui.viewmodel.channels.bindView

/**
 * Builds a vertical column in the theme given by the arguments: an optional header, an optional
 * search field with a hidden result list, and the channel list. The channel list reloads the
 * connected user's channels from the in-memory store each time ChatClient.changes fires.
 * ChatClient.instance() is called in onViewCreated and throws if Builder.build() has not run.
 * Typing a query swaps the channel list for search results, and clearing it swaps back. A tapped
 * channel or result goes to the parent fragment's or activity's ChannelListItemClickListener.
 */
open class ChannelListFragment : Fragment() {

    fun interface ChannelListItemClickListener {
        fun onChannelClick(channel: Channel)
    }

    companion object {
        const val ARG_THEME_RES_ID = "theme_res_id"
        const val ARG_SHOW_HEADER = "show_header"
        const val ARG_SHOW_SEARCH = "show_search"
    }

    protected val headerViewModel: ChannelListHeaderViewModel by viewModels()

    protected var channelListHeaderView: ChannelListHeaderView? = null
        private set
    protected var searchInput: EditText? = null
        private set
    protected var searchResultListView: SearchResultListView? = null
        private set
    protected var channelListView: ChannelListView? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val themeResId = arguments?.getInt(ARG_THEME_RES_ID) ?: 0
        val context = if (themeResId != 0) ContextThemeWrapper(requireContext(), themeResId) else requireContext()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val wide = LinearLayout.LayoutParams.MATCH_PARENT
        if (arguments?.getBoolean(ARG_SHOW_HEADER, true) != false) {
            channelListHeaderView = ChannelListHeaderView(context).also { root.addView(it, wide, LinearLayout.LayoutParams.WRAP_CONTENT) }
        }
        if (arguments?.getBoolean(ARG_SHOW_SEARCH, true) != false) {
            searchInput = EditText(context).apply { hint = "Search" }.also { root.addView(it, wide, LinearLayout.LayoutParams.WRAP_CONTENT) }
            searchResultListView = SearchResultListView(context).apply { visibility = View.GONE }
                .also { root.addView(it, LinearLayout.LayoutParams(wide, 0, 1f)) }
        }
        channelListView = ChannelListView(context).also { root.addView(it, LinearLayout.LayoutParams(wide, 0, 1f)) }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val chatClient = ChatClient.instance()
        channelListHeaderView?.let {
            headerViewModel.bindView(it, viewLifecycleOwner)
            setupChannelListHeader(it)
        }
        channelListView?.let { listView ->
            chatClient.changes.observe(viewLifecycleOwner) {
                listView.setChannels(chatClient.getCurrentUser()?.let { user -> chatClient.store.channelsOf(user.id) } ?: emptyList())
            }
            setupChannelList(listView)
        }
        searchResultListView?.let { resultsView ->
            searchInput?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = search(s?.toString()?.trim().orEmpty())
            })
            setupSearchResultList(resultsView)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        channelListHeaderView = null
        searchInput = null
        searchResultListView = null
        channelListView = null
    }

    /** Called once the header is bound; subclasses add to it. */
    protected open fun setupChannelListHeader(channelListHeaderView: ChannelListHeaderView) = Unit

    /** Called once the list is bound; by default a tapped channel goes to the click listener. */
    protected open fun setupChannelList(channelListView: ChannelListView) {
        channelListView.setChannelItemClickListener { channel -> clickListener()?.onChannelClick(channel) }
    }

    /** Called once the search results are bound; by default a tapped result opens its channel. */
    protected open fun setupSearchResultList(searchResultListView: SearchResultListView) {
        searchResultListView.setSearchResultSelectedListener { message ->
            val chatClient = ChatClient.instance()
            chatClient.channel(message.cid).watch().execute().getOrNull()?.let { clickListener()?.onChannelClick(it) }
        }
    }

    private fun search(query: String) {
        val resultsView = searchResultListView ?: return
        resultsView.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        channelListView?.visibility = if (query.isEmpty()) View.VISIBLE else View.GONE
        if (query.isEmpty()) return
        val result = ChatClient.instance().searchMessages(query).execute()
        result.getOrNull()?.let { resultsView.showMessages(query, it) } ?: resultsView.showError()
    }

    private fun clickListener(): ChannelListItemClickListener? =
        parentFragment as? ChannelListItemClickListener ?: activity as? ChannelListItemClickListener
}

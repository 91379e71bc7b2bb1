// Stand-in for the Stream Chat SDK's ChannelListView (io.getstream.chat.android.ui.feature.channels.list), not the
// real library: one row per channel (name, unread count, last message); a tap hands the channel to the listener.
package io.getstream.chat.android.ui.feature.channels.list

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import io.getstream.chat.android.models.Channel
import io.getstream.chat.android.ui.common.Row
import io.getstream.chat.android.ui.common.column
import io.getstream.chat.android.ui.common.showRows

/**
 * A plain scrolling column whose rows are all rebuilt on each setChannels, unlike the SDK's
 * RecyclerView list.
 */
class ChannelListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    fun interface ChannelClickListener {
        fun onClick(channel: Channel)
    }

    private val rows = LinearLayout(context).column().also { addView(it) }
    private var channels: List<Channel> = emptyList()
    private var clickListener: ChannelClickListener? = null

    fun setChannels(channels: List<Channel>) {
        this.channels = channels
        rows.showRows(channels.map { channel ->
            val unread = if (channel.unreadCount > 0) " (${channel.unreadCount} unread)" else ""
            val last = channel.messages.lastOrNull()?.text?.let { "\n$it" } ?: ""
            Row(channel.name.ifEmpty { channel.cid } + unread + last) { clickListener?.onClick(channel) }
        }, "No channels")
    }

    fun setChannelItemClickListener(listener: ChannelClickListener?) {
        clickListener = listener
    }
}

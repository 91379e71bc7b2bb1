// Stand-in for the Stream Chat SDK's ThreadListView (io.getstream.chat.android.ui.feature.threads.list), not the
// real library: one row per thread (parent message, replies, unread replies); a tap hands the thread to the listener.
package io.getstream.chat.android.ui.feature.threads.list

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import io.getstream.chat.android.models.Thread
import io.getstream.chat.android.ui.common.Row
import io.getstream.chat.android.ui.common.column
import io.getstream.chat.android.ui.common.showRows

class ThreadListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    fun interface ThreadClickListener {
        fun onThreadClick(thread: Thread)
    }

    private val rows = LinearLayout(context).column().also { addView(it) }
    private var clickListener: ThreadClickListener? = null

    fun showThreads(threads: List<Thread>) {
        rows.showRows(threads.map { thread ->
            val unread = if (thread.unreadCount > 0) ", ${thread.unreadCount} unread" else ""
            Row("${thread.parentMessage.text}\n${thread.latestReplies.size} replies$unread") { clickListener?.onThreadClick(thread) }
        }, "No threads")
    }

    fun setThreadClickListener(listener: ThreadClickListener?) {
        clickListener = listener
    }
}

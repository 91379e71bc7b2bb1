// Stand-in for the Stream Chat SDK's MessageListView (io.getstream.chat.android.ui.feature.messages.list), not the
// real library: one row per message (sender, text, replies); own messages read by the others carry the read icon
// of the MessageListItemStyle that TransformStyle gives.
package io.getstream.chat.android.ui.feature.messages.list

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.ui.R
import io.getstream.chat.android.ui.common.Row
import io.getstream.chat.android.ui.common.column
import io.getstream.chat.android.ui.common.showRows
import io.getstream.chat.android.ui.helper.TransformStyle

/**
 * A plain column whose rows are all rebuilt on each showMessages, with no paging, unlike the SDK's
 * list.
 */
class MessageListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    fun interface MessageClickListener {
        fun onMessageClick(message: Message)
    }

    private val rows = LinearLayout(context).column().also { addView(it) }
    private var clickListener: MessageClickListener? = null

    /** Shows the messages; readIds are the own messages that every other member has read. */
    fun showMessages(messages: List<Message>, readIds: Set<String> = emptySet()) {
        val style = TransformStyle.messageListItemStyleTransformer.transform(
            MessageListItemStyle(ContextCompat.getDrawable(context, R.drawable.stream_ui_ic_check_double)),
        )
        rows.showRows(messages.map { message ->
            val replies = if (message.replyCount > 0) "\n${message.replyCount} replies" else ""
            Row(
                "${message.user.name.ifEmpty { message.user.id }}: ${message.text}$replies",
                if (message.id in readIds) style.iconIndicatorRead else null,
            ) { clickListener?.onMessageClick(message) }
        }, "No messages yet")
        post { fullScroll(FOCUS_DOWN) }
    }

    fun setMessageClickListener(listener: MessageClickListener?) {
        clickListener = listener
    }
}

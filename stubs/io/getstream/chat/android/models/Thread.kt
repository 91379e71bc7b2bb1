// Stand-in for the Stream Chat SDK's Thread model (io.getstream.chat.android.models), not the real library:
// a parent message with its replies, and how many of them the connected user has not read.
package io.getstream.chat.android.models

data class Thread(
    val parentMessageId: String,
    val parentMessage: Message,
    val cid: String,
    val latestReplies: List<Message>,
    val unreadCount: Int,
)

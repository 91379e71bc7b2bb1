// Stand-in for the Stream Chat SDK's Channel and Member models (io.getstream.chat.android.models), not the real
// library. A channel is read from the stand-in ChatClient's memory for the connected user.
package io.getstream.chat.android.models

import java.util.Date

data class Channel(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val image: String = "",
    val members: List<Member> = emptyList(),
    val messages: List<Message> = emptyList(),
    val unreadCount: Int = 0,
    val createdBy: User = User(),
    val createdAt: Date? = null,
    val lastMessageAt: Date? = null,
    val extraData: Map<String, Any> = emptyMap(),
) {
    /** "type:id", the channel's key. */
    val cid: String get() = "$type:$id"
}

data class Member(val user: User)

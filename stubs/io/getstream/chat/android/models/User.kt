// Stand-in for the Stream Chat SDK's User model (io.getstream.chat.android.models), not the real library.
// The unread counts are filled by the stand-in ChatClient from the messages it keeps in memory.
package io.getstream.chat.android.models

data class User(
    val id: String = "",
    val name: String = "",
    val image: String = "",
    val role: String = "",
    val online: Boolean = false,
    val totalUnreadCount: Int = 0,
    val unreadChannels: Int = 0,
    val unreadThreads: Int = 0,
    val extraData: Map<String, Any> = emptyMap(),
)

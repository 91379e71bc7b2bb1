// Stand-in for the Stream Chat SDK's Message model (io.getstream.chat.android.models), not the real library.
// parentId is set on a thread reply; replyCount is counted by the stand-in ChatClient.
package io.getstream.chat.android.models

import java.util.Date

data class Message(
    val id: String = "",
    val cid: String = "",
    val text: String = "",
    val user: User = User(),
    val parentId: String? = null,
    val replyCount: Int = 0,
    val createdAt: Date? = null,
    val extraData: Map<String, Any> = emptyMap(),
)

package com.valterel.kahunas.chat.newChat.data

import com.valterel.kahunas.supportingFiles.model.KIOUser

/** Connects the signed-in user to the chat before a chat screen shows anything. */
interface ChatInitializer {
    /** Connects user to the chat, then calls onConnected; a failed connection is shown to the user instead. */
    fun initChatConnection(user: KIOUser?, onConnected: () -> Unit)
}

// Stand-in for the Stream Chat SDK's message-list view models, their factory and bindView
// (io.getstream.chat.android.ui.viewmodel.messages), not the real library: a channel's messages (or one thread's,
// when parentMessageId is set) from the stand-in ChatClient's memory, marked read as they are shown, and sending.
package io.getstream.chat.android.ui.viewmodel.messages

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.ui.feature.messages.composer.MessageComposerView
import io.getstream.chat.android.ui.feature.messages.list.MessageListView
import io.getstream.result.Result

class MessageListViewModel(
    val cid: String,
    val parentMessageId: String? = null,
    private val chatClient: ChatClient = ChatClient.instance(),
) : ViewModel() {
    val messages: LiveData<List<Message>> = chatClient.changes.map { chatClient.store.messagesOf(cid, parentMessageId) }

    fun isReadByOthers(message: Message): Boolean = chatClient.store.isReadByOthers(message)

    fun markRead() {
        val channel = chatClient.channel(cid)
        if (parentMessageId == null) {
            channel.markRead().execute()
        } else {
            chatClient.markThreadRead(channel.channelType, channel.channelId, parentMessageId).execute()
        }
    }
}

class MessageComposerViewModel(
    val cid: String,
    val parentMessageId: String? = null,
    private val chatClient: ChatClient = ChatClient.instance(),
) : ViewModel() {
    /** Sends the text as the connected user, in the thread when there is a parent message. */
    fun sendMessage(text: String, extraData: Map<String, Any> = emptyMap()): Result<Message> =
        chatClient.channel(cid).sendMessage(Message(text = text, parentId = parentMessageId, extraData = extraData)).execute()
}

class MessageListViewModelFactory(
    private val cid: String,
    private val parentMessageId: String? = null,
    private val chatClient: ChatClient = ChatClient.instance(),
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        MessageListViewModel::class.java -> MessageListViewModel(cid, parentMessageId, chatClient)
        MessageComposerViewModel::class.java -> MessageComposerViewModel(cid, parentMessageId, chatClient)
        else -> throw IllegalArgumentException("MessageListViewModelFactory cannot make $modelClass")
    } as T
}

fun MessageListViewModel.bindView(view: MessageListView, lifecycleOwner: LifecycleOwner) {
    messages.observe(lifecycleOwner) { messages ->
        view.showMessages(messages, messages.filter { isReadByOthers(it) }.map { it.id }.toSet())
        markRead()
    }
}

fun MessageComposerViewModel.bindView(view: MessageComposerView, lifecycleOwner: LifecycleOwner) {
    view.setSendMessageListener { text -> sendMessage(text) }
}

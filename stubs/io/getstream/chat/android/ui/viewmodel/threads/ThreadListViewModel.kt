// Stand-in for the Stream Chat SDK's ThreadListViewModel, ThreadsViewModelFactory and bindView
// (io.getstream.chat.android.ui.viewmodel.threads), not the real library: the connected user's threads, from the
// stand-in ChatClient's memory, newest reply first.
package io.getstream.chat.android.ui.viewmodel.threads

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.Thread
import io.getstream.chat.android.ui.feature.threads.list.ThreadListView

class ThreadListViewModel(chatClient: ChatClient) : ViewModel() {
    val threads: LiveData<List<Thread>> = chatClient.changes.map {
        chatClient.getCurrentUser()?.let { chatClient.store.threadsOf(it.id) } ?: emptyList()
    }
}

class ThreadsViewModelFactory(private val chatClient: ChatClient = ChatClient.instance()) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass == ThreadListViewModel::class.java) { "ThreadsViewModelFactory makes only ThreadListViewModel" }
        return ThreadListViewModel(chatClient) as T
    }
}

fun ThreadListViewModel.bindView(view: ThreadListView, lifecycleOwner: LifecycleOwner) {
    threads.observe(lifecycleOwner) { view.showThreads(it) }
}

// Stand-in for the Stream Chat SDK's ChannelListHeaderViewModel and its bindView
// (io.getstream.chat.android.ui.viewmodel.channels), not the real library: the connected user, from the stand-in
// ChatClient; the header shows its online title while a user is connected.
package io.getstream.chat.android.ui.viewmodel.channels

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.User
import io.getstream.chat.android.ui.feature.channels.header.ChannelListHeaderView

class ChannelListHeaderViewModel(chatClient: ChatClient = ChatClient.instance()) : ViewModel() {
    val currentUser: LiveData<User?> = chatClient.changes.map { chatClient.getCurrentUser() }
}

fun ChannelListHeaderViewModel.bindView(view: ChannelListHeaderView, lifecycleOwner: LifecycleOwner) {
    // Title follows user.online; the SDK follows the connection state.
    currentUser.observe(lifecycleOwner) { user ->
        if (user?.online == true) view.showOnlineTitle() else view.showOfflineTitle()
    }
}

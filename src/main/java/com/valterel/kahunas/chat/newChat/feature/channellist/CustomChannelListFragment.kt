package com.valterel.kahunas.chat.newChat.feature.channellist

import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.ChatHelper
import com.valterel.kahunas.extensions.addHeaderButtons
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import io.getstream.chat.android.ui.feature.channels.ChannelListFragment
import io.getstream.chat.android.ui.feature.channels.header.ChannelListHeaderView

/**
 * The chat's channel list, with a back button in its header and, for a coach with group chat, a
 * button that starts a group channel. A tapped channel goes to the activity.
 */
class CustomChannelListFragment : ChannelListFragment() {

    override fun setupChannelListHeader(channelListHeaderView: ChannelListHeaderView) {
        // Both buttons are built from the header's context so they take its theme.
        val backButton = ChatHelper.initBackButton(channelListHeaderView.context)
        val actionButton = ChatHelper.initActionButton(channelListHeaderView.context)
        channelListHeaderView.addHeaderButtons(backButton, actionButton)
        backButton.setOnClickListener {
            // Saved before the activity finishes, so the flag is already stored when the previous
            // screen comes back.
            DataManager.shared.saveBoolean("showRefreshHomePage", true)
            requireActivity().finish()
        }
        actionButton.setOnClickListener {
            with(Extensions) {
                // navigateTo is an extension declared in Extensions, hence the with block.
                findNavController().navigateTo(R.id.action_customChannelListFragment_to_addGroupChannelFragment)
            }
        }
    }
}

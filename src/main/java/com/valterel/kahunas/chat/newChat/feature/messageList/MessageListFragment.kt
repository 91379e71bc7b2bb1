/*
 * Connects Stream's message list and composer view models to this fragment's own layout. Both view
 * models come from one factory keyed by the channel cid and an optional parent message id, so they
 * work on the same conversation. A sent message goes through send, which adds check-in fields as
 * extra data only while pendingCheckInReply is set. showCheckInReply keeps the reply banner in
 * step with that state. The companion navigates here with the params bundled under
 * MESSAGE_LIST_PARAMS, the key these params are read from.
 */
package com.valterel.kahunas.chat.newChat.feature.messageList

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.chat.newChat.ChatConstants
import com.valterel.kahunas.chat.newChat.ChatHelper
import com.valterel.kahunas.chat.newChat.data.CheckInReplyParams
import com.valterel.kahunas.chat.newChat.data.MessageListParams
import com.valterel.kahunas.databinding.FragmentMessageListBinding
import com.valterel.kahunas.supportingFiles.Extensions
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.ui.viewmodel.messages.MessageComposerViewModel
import io.getstream.chat.android.ui.viewmodel.messages.MessageListViewModel
import io.getstream.chat.android.ui.viewmodel.messages.MessageListViewModelFactory
import io.getstream.chat.android.ui.viewmodel.messages.bindView

/**
 * One channel's messages (or one thread's, with a parent message id) and the composer. Opened as a
 * check-in reply, the first message sent carries the check-in; tapping such a message opens the
 * check-in's details.
 */
class MessageListFragment : BaseFragment<FragmentMessageListBinding>(FragmentMessageListBinding::inflate) {

    /**
     * Null when the fragment is opened without MESSAGE_LIST_PARAMS; onViewCreated then returns and
     * leaves the screen unbound.
     */
    private val params: MessageListParams? by lazy {
        arguments?.getParcelable(ChatConstants.MESSAGE_LIST_PARAMS)
    }
    /**
     * Lazy, so the arguments are read only when a view model is first requested; a missing cid
     * becomes an empty string.
     */
    private val factory by lazy { MessageListViewModelFactory(params?.cid ?: "", params?.parentMessageId) }
    private val listViewModel: MessageListViewModel by viewModels { factory }
    private val composerViewModel: MessageComposerViewModel by viewModels { factory }

    /** The check-in the next sent message replies to; cleared once it is sent. */
    private var pendingCheckInReply: MessageListParams? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val params = params ?: return
        // The reply is armed only on a first creation; when the fragment is restored from saved
        // state, no reply is pending.
        pendingCheckInReply = params.takeIf { it.isCheckInReply && savedInstanceState == null }
        binding?.run {
            titleText.text = if (params.parentMessageId != null) {
                getString(R.string.thread_reply_title)
            } else {
                // When the channel call fails, getOrNull yields null and the title shows no text.
                ChatClient.instance().channel(params.cid).watch().execute().getOrNull()?.name
            }
            backButton.setOnClickListener {
                // popBackStack returns false when this is the first screen on the back stack, and
                // then the whole activity closes.
                if (!findNavController().popBackStack()) requireActivity().finish()
            }
            listViewModel.bindView(messageListView, viewLifecycleOwner)
            messageListView.setMessageClickListener { message ->
                if (message.extraData[ChatConstants.CHECH_IN_REPLY_MESSAGE_TYPE] == ChatConstants.TYPE_CHECK_IN_REPLY) {
                    ChatHelper.navigateToCheckInDetails(
                        requireContext(),
                        CheckInReplyParams(message.extraData[ChatConstants.CHECH_IN_REPLY_MESSAGE_ID] as? String),
                        R.id.action_messageListFragment_to_checkInPreviewFragment,
                    )
                }
            }
            // Sending goes through send, so a pending check-in reply is attached to the message.
            messageComposerView.setSendMessageListener { text -> send(text) }
        }
        showCheckInReply()
    }

    private fun send(text: String) {
        val reply = pendingCheckInReply
        // Example: for a reply whose date is null, the map still holds all four keys, with the
        // date as an empty string; with no reply, the extra data is empty.
        val extraData: Map<String, Any> = reply?.let {
            mapOf(
                ChatConstants.CHECH_IN_REPLY_MESSAGE_ID to (it.replyCheckInMessageId ?: ""),
                ChatConstants.CHECH_IN_REPLY_MESSAGE_LINK to (it.replyCheckInMessage ?: ""),
                ChatConstants.CHECH_IN_REPLY_MESSAGE_TYPE to (it.replyCheckInMessageType ?: ""),
                ChatConstants.CHECH_IN_REPLY_MESSAGE_DATE to (it.replyCheckInDate ?: ""),
            )
        } ?: emptyMap()
        val sent = composerViewModel.sendMessage(text, extraData)
        // The reply is cleared only after a successful send, so after a failed send it stays
        // attached for the next try.
        if (reply != null && sent.isSuccess) {
            pendingCheckInReply = null
            showCheckInReply()
        }
    }

    private fun showCheckInReply() {
        binding?.checkInReplyText?.apply {
            val reply = pendingCheckInReply
            // Hidden whenever no reply is pending, and the text is set to null then.
            isVisible = reply != null
            text = reply?.let { getString(R.string.check_in_reply_to, it.replyCheckInMessage ?: "", it.replyCheckInDate ?: "") }
        }
    }

    companion object {
        /** Opens the message list through navDestId (an action or a destination) of the activity's chat graph. */
        fun navigateToMessageListFragment(context: Context, messageListParams: MessageListParams, navDestId: Int) {
            // Does nothing when no activity can be found from the context.
            Extensions.getActivity(context)?.let { activity ->
                with(Extensions) {
                    activity.topNavController().navigateTo(navDestId, bundleOf(ChatConstants.MESSAGE_LIST_PARAMS to messageListParams))
                }
            }
        }
    }
}

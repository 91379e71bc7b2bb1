/*
 * Shows a list of chat threads by binding the Stream thread list and header view models to the
 * fragment's views once the view exists. The header gets a back button and an action button: back
 * saves a home-page refresh flag and finishes the host activity, and the action button navigates
 * to group channel creation. Tapping a thread opens the message list for that thread's parent
 * message. A system back press also finishes the activity.
 */
package com.valterel.kahunas.chat.newChat.feature.threads

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.chat.newChat.ChatHelper
import com.valterel.kahunas.chat.newChat.data.MessageListParams
import com.valterel.kahunas.chat.newChat.feature.messageList.MessageListFragment
import com.valterel.kahunas.databinding.FragmentThreadsBinding
import com.valterel.kahunas.extensions.addHeaderButtons
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import io.getstream.chat.android.ui.viewmodel.channels.ChannelListHeaderViewModel
import io.getstream.chat.android.ui.viewmodel.channels.bindView
import io.getstream.chat.android.ui.viewmodel.threads.ThreadListViewModel
import io.getstream.chat.android.ui.viewmodel.threads.bindView
import io.getstream.chat.android.ui.viewmodel.threads.ThreadsViewModelFactory

class ThreadsFragment: BaseFragment<FragmentThreadsBinding>(FragmentThreadsBinding::inflate) {

    //region ---- Properties ----
    private val viewModel: ThreadListViewModel by viewModels(
        factoryProducer = {
            ThreadsViewModelFactory()
        }
    )
    private val channelListHeaderViewModel: ChannelListHeaderViewModel by viewModels()

    //endregion---- Properties ----

    //region ---- Lifecycle ---

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binding is nullable, so if it is null neither view model is bound and the list and
        // header stay empty.
        binding?.run {
            viewModel.bindView(threadListView, viewLifecycleOwner)
            channelListHeaderViewModel.bindView(threadsListHeaderView, viewLifecycleOwner)
        }

        registerBackPressed()
        initHeaderView()
        initThreadClickListener()
    }
    //endregion---- Lifecycle ---

    //region ---- Private Methods ----
    private fun initHeaderView() {
        context?.let { context ->
            val backButton = ChatHelper.initBackButton(context)
            val actionButton = ChatHelper.initActionButton(context)

            // The title is set before the buttons are added.
            binding?.threadsListHeaderView?.setOnlineTitle(getString(R.string.threads))
            binding?.threadsListHeaderView?.apply {
                addHeaderButtons(backButton, actionButton)
                backButton.setOnClickListener {
                    // The flag is written before the activity finishes, so it is already stored
                    // when the previous screen resumes.
                    DataManager.shared.saveBoolean("showRefreshHomePage", true)
                    handleBackPressed()
                }
                actionButton.setOnClickListener {
                    with(Extensions) {
                        findNavController().navigateTo(R.id.action_customChannelListFragment_to_addGroupChannelFragment)
                    }
                }

                // Asks the header to re-measure after the two buttons are inserted.
                requestLayout()
            }
        }
    }

    private fun initThreadClickListener() {
        binding?.threadListView?.setThreadClickListener { thread ->
            context?.let { context ->
                val messageListParams = MessageListParams(
                    cid = thread.parentMessage.cid,
                    null,
                    parentMessageId =  thread.parentMessageId
                )
                MessageListFragment.navigateToMessageListFragment(
                    context = context,
                    messageListParams = messageListParams,
                    navDestId = R.id.action_threadsFragment_to_messageListFragment
                )
            }
        }
    }

    /**
     * Closes the whole activity rather than popping a navigation destination.
     */
    private fun handleBackPressed() {
        requireActivity().finish()
    }

    private fun registerBackPressed() {
        // Tied to viewLifecycleOwner, so the callback is removed when this fragment's view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback disables itself before finishing, so repeated back presses during
                // teardown call finish only once.
                if (isEnabled) {
                    isEnabled = false
                    handleBackPressed()
                }
            }
        })
    }
    //endregion---- Private Methods ----

}

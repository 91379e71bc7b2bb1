/*
 * Hosts the chat screens. It reads a navigation type and optional user, channel and check-in reply
 * extras from the launching intent, makes sure the chat client socket is connected, and then picks
 * the first screen. Clients go to the channel list unless opened from a notification. Coaches go
 * to a message list for notification, direct-user or check-in-reply launches, and to the channel
 * list otherwise. A message list is reached either from the channel id in the intent or by
 * creating a messaging channel for client and coach. Its MessageListParams become the start
 * destination's arguments, and any failure shows an alert whose OK button closes the activity.
 */
package com.valterel.kahunas.chat.newChat.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.ChatConstants
import com.valterel.kahunas.chat.newChat.ChatHelper
import com.valterel.kahunas.chat.newChat.data.ChatNavType
import com.valterel.kahunas.chat.newChat.data.MessageListParams
import com.valterel.kahunas.chat.newChat.feature.messageList.MessageListFragment
import com.valterel.kahunas.databinding.ActivityChannelListBinding
import com.valterel.kahunas.extensions.setBadgeNumber
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.Channel
import io.getstream.chat.android.models.User
import io.getstream.chat.android.ui.feature.channels.ChannelListFragment
import io.getstream.result.Result

/**
 * A class for managing the navigation within the chat SDK.
 */

class ChannelListActivity : ChatBaseActivity<ActivityChannelListBinding>(
    ActivityChannelListBinding::inflate
),
    ChannelListFragment.ChannelListItemClickListener {

    /**
     * Set once in initNavController; all later navigation goes through these two, so they must
     * exist before the bottom bar listeners and the SDK connection run.
     */
    private var navController: NavController? = null
    private var navGraph: NavGraph? = null
    /**
     * Optional launch data read from intent extras in onCreate; each stays null when its key is
     * absent.
     */
    private var selectedUserId: String? = null
    private var replyCheckInParams: MessageListParams? = null
    private var channelId: String? = null

    /**
     * Holds a ChatNavType value; becomes 0 when the intent has no nav_type extra, which matches
     * none of the message list cases.
     */
    private var navType: Int? = null

    companion object {
        /**
         * Only non-null optional values are added as extras, so the containsKey checks in onCreate
         * can tell absent values from present ones.
         */
        fun start(
            context: Context,
            userId: String? = null,
            chatNavType: Int,
            replyCheckInParams: MessageListParams? = null,
            channelId: String? = null
        ) {
            val intent = Intent(context, ChannelListActivity::class.java).apply {
                putExtra("nav_type", chatNavType)
                userId?.let {
                    putExtra("kio_user", it)
                }
                replyCheckInParams?.let {
                    putExtra("kio_checkin_reply", it)
                }
                channelId?.let {
                    putExtra("kio_channel_id", it)
                }
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        navType = intent?.getIntExtra("nav_type", 0)
        intent?.extras?.let {
            if (it.containsKey("kio_user")) {
                selectedUserId = intent.getStringExtra("kio_user")
            }

            if (it.containsKey("kio_checkin_reply")) {
                replyCheckInParams = intent.getParcelableExtra("kio_checkin_reply")
            }

            if (it.containsKey("kio_channel_id")) {
                channelId = intent.getStringExtra("kio_channel_id")
            }
        }

        // Order matters: the controller and graph must exist before the bottom bar listeners
        // attach and before performAction, possibly from the connection callback, sets the graph.
        initNavController()
        setupBottomNavigation()
        initGetStreamSDK()
    }

    private fun initGetStreamSDK() {
        // Skips reconnecting when the socket is already up; otherwise navigation waits for the
        // connection callback.
        if (ChatClient.instance().isSocketConnected) {
            performAction()
        } else {
            initChatConnection(DataManager.shared.currentUser) {
                performAction()
            }
        }
    }

    private fun performAction() {
        // Does nothing when no current user is stored. A stored viewAsClientUUID blocks chat
        // entirely, and a user without a uuid gets a generic error; both alerts close the
        // activity.
        DataManager.shared.currentUser?.let { currentUser ->
            if (currentUser.uuid?.isNotEmpty() == true) {
                if (DataManager.shared.viewAsClientUUID?.isNotEmpty() == true) {
                    showErrorMessage(getString(R.string.access_denied), getString(R.string.view_as_client_chat_error))
                } else {
                    // Badge counts are read from the chat SDK's current user once for each run of
                    // performAction.
                    updateUnreadCount()
                    DataManager.shared.currentUser?.let { user ->
                        when {
                            user.isClient() -> handleClientSideNavigation()
                            else -> handleCoachSideNavigation()
                        }
                    }
                }
            } else {
                showErrorMessage(getString(R.string.error_occured), getString(R.string.error_occured_details))
            }
        }
    }

    private fun initNavController() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // Inflated but not attached here; loadChannelListFragment or loadMessageListFragment
        // attaches it with a start destination chosen at runtime.
        navGraph = navController?.navInflater?.inflate(R.navigation.chat_navigation)
    }

    private fun setupBottomNavigation() {
        // Navigating to the channel list and thread list destinations when the menu item is selected.
        binding?.bottomNavigationView?.let { bottomNavigationView ->
            navController?.let { currentNavController ->
                currentNavController.addOnDestinationChangedListener { _, destination, _ ->
                    val isVisible = when (destination.id) {
                        R.id.threadsFragment -> true
                        R.id.customChannelListFragment -> true
                        else -> false
                    }
                    bottomNavigationView.isVisible = isVisible
                }

                // An empty handler keeps a reselect from reaching the item-selected listener and
                // navigating to the same screen again.
                bottomNavigationView.setOnItemReselectedListener {
                    // Reselecting the current item does nothing.
                }

                // Returning true marks the tapped item as selected; unknown items return false and
                // keep the old selection.
                bottomNavigationView.setOnItemSelectedListener {
                    when (it.itemId) {
                        R.id.customChannelListFragment -> {
                            with(Extensions) {
                                currentNavController.navigateTo(R.id.customChannelListFragment, ChatHelper.getChannelListFragmentArgs())
                            }
                            true
                        }

                        R.id.threadsFragment -> {
                            with(Extensions) {
                                currentNavController.navigateTo(R.id.threadsFragment)
                            }
                            true
                        }

                        else -> false
                    }
                }
            }
        }
    }

    private fun handleClientSideNavigation() {
        // Clients open a specific conversation only from a notification; every other nav type
        // lands on the channel list.
        if (navType != ChatNavType.NOTIFICATION.value) {
            loadChannelListFragment()
        } else {
            navigateToMessageList()
        }
    }

    private fun handleCoachSideNavigation() {
        when (navType) {
            ChatNavType.NOTIFICATION.value -> {
                // A notification needs both the channel id and the user from the intent; if either
                // is missing, an alert shows and the screen closes.
                if (channelId.isNullOrEmpty() || selectedUserId.isNullOrEmpty()) {
                    showErrorMessage(getString(R.string.error_occured), getString(R.string.error_occured_details))
                } else {
                    val params = getMessageListFragmentArgs(channelId!!, selectedUserId!!, navType)
                    showProgress(false)
                    params?.let {
                        loadMessageListFragment(it)
                    }
                }
            }

            ChatNavType.COACH_DIRECT_USER.value, ChatNavType.COACH_CHECK_IN_REPLY.value -> {
                // The current user's uuid is passed as the coach id, so the created channel pairs
                // this coach with the selected client.
                navigateToMessageList(selectedUserId, DataManager.shared.currentUser?.uuid)
            }

            else -> loadChannelListFragment()
        }
    }

    private fun loadChannelListFragment() {
        // Setting the start destination before setGraph makes the channel list the root of the
        // back stack, with the shared list arguments as its start arguments.
        navGraph?.let { currentNavGraph ->
            currentNavGraph.setStartDestination(R.id.customChannelListFragment)
            // Set NavGraph with fragment args
            navController?.setGraph(
                currentNavGraph,
                ChatHelper.getChannelListFragmentArgs(),
            )
        }
    }

    /**
     * Roots the graph at the message list instead, so that fragment receives the params under
     * ChatConstants.MESSAGE_LIST_PARAMS as its start arguments.
     */
    private fun loadMessageListFragment(messageListParams: MessageListParams) {
        navGraph?.let { currentNavGraph ->
            currentNavGraph.setStartDestination(R.id.messageListFragment)
            // Set NavGraph with fragment args
            val args = Bundle().apply {
                putParcelable(
                    ChatConstants.MESSAGE_LIST_PARAMS,
                    messageListParams
                )
            }
            navController?.setGraph(currentNavGraph, args)
        }
    }

    /**
     * For non-notification launches, missing ids fall back to the stored user. coachUuid tries
     * coachId, then assign_to, then coach_uuid, so with the first two null and coach_uuid "c1" it
     * becomes "c1". If either id ends up empty, nothing is requested and no alert is shown.
     */
    private fun navigateToMessageList(clientId: String? = null, coachId: String? = null) {
        if (navType != ChatNavType.NOTIFICATION.value) {
            val currentUser = DataManager.shared.currentUser
            val coachUuid = coachId ?: currentUser?.assign_to ?: currentUser?.coach_uuid ?: ""
            val clientUuid = clientId ?: currentUser?.uuid ?: ""

            if (coachUuid.isNotEmpty() && clientUuid.isNotEmpty()) {
                showProgress(true)
                val channelClient = ChatClient.instance()
                // No channel id is given here, only the members below; the cid used for navigation
                // is read from the create result.
                val channel = channelClient.channel(ChatConstants.CHANNEL_TYPE_MESSAGING, "")
                // The callback runs asynchronously; every outcome path inside it hides the
                // progress indicator switched on above.
                channel.create(
                    memberIds = listOf(clientUuid, coachUuid),
                    extraData = emptyMap()
                ).enqueue { result ->
                    if (result is Result.Success) {
                        try {
                            result.getOrThrow().let {
                                // A null result, for example a check-in reply with no stored reply
                                // params, hides progress but loads no screen.
                                val params = getMessageListFragmentArgs(it.cid, clientUuid, navType)
                                showProgress(false)
                                params?.let {
                                    loadMessageListFragment(params)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showProgress(false)
                            // Shows the exception text when there is one, or else the generic
                            // details string.
                            showErrorMessage(getString(R.string.error_occured), e.message ?: getString(R.string.error_occured_details))
                        }
                    } else {
                        showProgress(false)
                        showErrorMessage(getString(R.string.error_occured), getString(R.string.error_occured_details))
                    }
                }
            }
        } else {
            // Notification launches use the intent's channel id and user directly and create no
            // channel.
            if (channelId.isNullOrEmpty() || selectedUserId.isNullOrEmpty()) {
                showErrorMessage(getString(R.string.error_occured), getString(R.string.error_occured_details))
            } else {
                val params = getMessageListFragmentArgs(channelId!!, selectedUserId!!, navType)
                showProgress(false)
                params?.let {
                    loadMessageListFragment(it)
                }
            }
        }
    }


    /**
     * Maps the nav type to fragment params; unlisted types, including 0, give null, which callers
     * treat as nothing to load. For check-in replies with the feature enabled, the stored reply
     * params get the new cid in place and that same object is returned; if none were stored, the
     * result is null.
     */
    private fun getMessageListFragmentArgs(cid: String, useruuid: String, navType: Int?): MessageListParams? {
        return when (navType) {
            ChatNavType.COACH_CHECK_IN_REPLY.value -> {
                if (DataManager.enableCheckInReply) {
                    replyCheckInParams?.let {
                        it.cid = cid
                        it
                    }
                } else {
                    MessageListParams(cid, useruuid)
                }
            }

            ChatNavType.COACH_DIRECT_USER.value, ChatNavType.CLIENT.value -> {
                MessageListParams(cid, useruuid)
            }

            ChatNavType.NOTIFICATION.value -> {
                MessageListParams(cid, useruuid)
            }

            else -> null
        }
    }

    /**
     * The OK button dismisses the dialog and finishes the activity, so every error path ends the
     * chat screen.
     */
    private fun showErrorMessage(title: String, message: String) {
        Extensions.getActivity(this)?.let { activity ->
            with(Extensions) {
                activity.showAlert(title, message, getString(R.string.action_ok), { dialog, _ ->
                    dialog.dismiss()
                    finish()
                })
            }
        }
    }

    /**
     * Navigate to the message list fragment when the channel is clicked
     */
    override fun onChannelClick(channel: Channel) {
        // A client opens the channel as themselves. A coach uses the first member who is not the
        // current user, so members [coach, clientA] give clientA. Any other role, or a channel
        // with no other member, ends up as an empty string.
        val useruuid = if (DataManager.shared.currentUser?.isClient() == true) {
            DataManager.shared.currentUser?.uuid
        } else if (DataManager.shared.currentUser?.isCoach() == true) {
            channel.members.filterNot { it.user.id == DataManager.shared.currentUser?.uuid }.firstOrNull()?.user?.id
        } else {
            null
        }
        val args = MessageListParams(channel.cid, useruuid ?: "")
        MessageListFragment.navigateToMessageListFragment(
            this,
            args,
            R.id.action_customChannelListFragment_to_messageListFragment
        )
    }

    private fun updateUnreadCount() {
        // Nothing is set when the binding or the chat SDK's current user is missing.
        binding?.bottomNavigationView?.let {
            getCurrentChatUser()?.let { currentUser ->
                it.setBadgeNumber(
                    R.id.customChannelListFragment,
                    currentUser.totalUnreadCount
                )
                it.setBadgeNumber(
                    R.id.threadsFragment,
                    currentUser.unreadThreads
                )
            }
        }
    }

    private fun getCurrentChatUser(): User? {
        return ChatClient.instance().getCurrentUser()
    }
}

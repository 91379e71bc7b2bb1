package com.valterel.kahunas.coach

import android.view.View
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.coach.clientView.ClientViewActivity
import com.valterel.kahunas.databinding.CoachActivityBinding
import com.valterel.kahunas.remoteMessages.KIONotification
import com.valterel.kahunas.remoteMessages.NotificationType
import com.valterel.kahunas.remoteMessages.RemoteMessageData
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The coach's home: where a coach lands after sign-in and returns after view-as-client. It lists
 * the coach's clients; a tap opens that client's dashboard (ClientViewActivity).
 */
open class CoachActivity : BaseActivity<CoachActivityBinding>(CoachActivityBinding::inflate) {

    override fun onViewInflated() {
        // The title keeps its layout text when there is no user or no name.
        DataManager.shared.currentUser?.fullName?.let { binding.titleTextView.text = it }
        loadClients()
        openTappedPush()
    }

    /**
     * A tapped push (MyFirebaseMessagingService) hands its notification here. A chat or a broadcast
     * opens from this screen; the screens the other kinds name are in the client's view
     * (client_view_navigation), so they open there, over the client who sent the push.
     */
    private fun openTappedPush() {
        val push = intent.getStringExtra(RemoteMessageData.PUSH_NOTIFICATION.value) ?: return
        // Removed so a recreated activity does not open the same push again.
        intent.removeExtra(RemoteMessageData.PUSH_NOTIFICATION.value)
        val notification = Gson().fromJson(push, KIONotification::class.java)
        // Any other type opens the sender's client view, which is given only sender_uuid.
        when (notification.type) {
            // A push with no type is handled on this screen.
            null, NotificationType.Chat.value, NotificationType.ChatNew.value, NotificationType.Broadcast.value -> notification.performAction(this)
            else -> ClientViewActivity.start(this, KIOUser().apply { uuid = notification.sender_uuid }, push)
        }
    }

    private fun loadClients() {
        ApiClient.coachClients(object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                val type = object : TypeToken<ArrayList<KIOUser>>() {}.type
                // A response with no data shows an empty list.
                val clients: List<KIOUser> = response?.data?.let { Gson().fromJson<ArrayList<KIOUser>>(it, type) } ?: emptyList()
                showClients(clients)
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                // On failure the current list stays as it was.
                showFailureMessage(message)
            }
        })
    }

    private fun showClients(clients: List<KIOUser>) {
        // Rows are rebuilt from scratch on every load.
        binding.clientsContainer.removeAllViews()
        binding.emptyText.visibility = if (clients.isEmpty()) View.VISIBLE else View.GONE
        for (client in clients) {
            // Inflated against the container so the row's layout params apply; addView attaches
            // it.
            val row = layoutInflater.inflate(R.layout.item_coach_list_row, binding.clientsContainer, false) as TextView
            row.text = client.fullName
            row.setOnClickListener { ClientViewActivity.start(this, client) }
            binding.clientsContainer.addView(row)
        }
    }
}

package com.valterel.kahunas.chat.newChat.activity

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.valterel.kahunas.R
import com.valterel.kahunas.base.KahunasProgressDialog
import com.valterel.kahunas.chat.newChat.ChatHelper
import com.valterel.kahunas.chat.newChat.data.ChatInitializer
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.models.User
import io.getstream.result.Result

/**
 * Base of the chat screens: makes the chat client, shows the binding as the content view, connects
 * the signed-in user with the chat token the server issues, and shows a modal progress dialog.
 */
abstract class ChatBaseActivity<VB : ViewBinding>(
    private val inflate: (LayoutInflater) -> VB
) : AppCompatActivity(), ChatInitializer {

    /**
     * Null before onCreate and after onDestroy.
     */
    var binding: VB? = null
        private set

    private var progressDialog: KahunasProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens ask ChatClient.instance() straight away, so the client must exist first.
        if (!ChatClient.isInitialized) {
            // ChatClient is a process-wide singleton built once. A key saved later only takes
            // effect in a process that has not built it yet.
            ChatClient.Builder(DataManager.shared.getSavedString(KEY_CHAT_APP) ?: "", applicationContext).build()
        }
        binding = inflate(layoutInflater).also { setContentView(it.root) }
    }

    override fun onDestroy() {
        // Hides the progress dialog before destruction so it does not outlive the activity.
        showProgress(false)
        super.onDestroy()
        binding = null
    }

    override fun initChatConnection(user: KIOUser?, onConnected: () -> Unit) {
        val uuid = user?.uuid
        // Without a user, or while a coach views the app as a client, nobody is connected: the
        // screen shows its own error.
        if (uuid.isNullOrEmpty() || DataManager.shared.viewAsClientUUID?.isNotEmpty() == true) {
            onConnected()
            return
        }
        // Shown for both the token request and the connect; every outcome below hides it.
        showProgress(true)
        ApiClient.chatToken(object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // Saved for the next process: the client in this one is already built.
                response?.getstream_key?.let { DataManager.shared.saveString(it, KEY_CHAT_APP) }
                ChatHelper.saveJwtToken(response?.token)
                // uuid is non-empty here, so user is not null either.
                val chatUser = User(id = uuid, name = user.fullName ?: "", image = user.profile ?: "")
                // A missing token is passed as an empty string.
                ChatClient.instance().connectUser(chatUser, response?.token ?: "").enqueue { result ->
                    showProgress(false)
                    if (result is Result.Success) {
                        // Styling is applied only after a successful connect, and before
                        // onConnected.
                        ChatHelper.initChatStyling(this@ChatBaseActivity)
                        onConnected()
                    } else {
                        // The screen is closed once the user taps OK on the alert.
                        showConnectionError(result.errorOrNull()?.message)
                    }
                }
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                showProgress(false)
                showConnectionError(message)
            }
        })
    }

    /** Shows or hides the modal progress dialog. */
    fun showProgress(show: Boolean) {
        if (!show) {
            progressDialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
            progressDialog = null
        } else if (progressDialog == null && !isFinishing && !supportFragmentManager.isStateSaved) {
            progressDialog = KahunasProgressDialog().also {
                it.isCancelable = false
                it.show(supportFragmentManager, PROGRESS_TAG)
            }
        }
    }

    private fun showConnectionError(message: String?) {
        // No alert while finishing; the activity just ends.
        if (isFinishing) return
        with(Extensions) {
            // OK finishes the activity, because a chat screen without a connection cannot be used.
            showAlert(getString(R.string.error_occured), message ?: getString(R.string.error_occured_details), getString(R.string.action_ok)) { _, _ ->
                finish()
            }
        }
    }

    companion object {
        private const val PROGRESS_TAG = "progress"

        /** The chat app's key, as the server last gave it; the chat client is made with it. */
        const val KEY_CHAT_APP = "getstream_key"
    }
}

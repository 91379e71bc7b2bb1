package com.valterel.kahunas.login

import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.KIOSceneDelegate
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson

/**
 * Signs a user in through the server from the sign-in screen or a fingerprint match: stores the
 * account as the current user, keeps the credentials for fingerprint sign-in, adds the email to
 * the app's users and routes on. A refused sign-in shows the server's message.
 */
class LoginProvider(private val activity: AppCompatActivity) {

    fun login(username: String, password: String) {
        ApiClient.login(username, password, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // A reply without user data ends here: nothing is stored, no message shows and the
                // screen stays.
                val user = response?.data?.let { Gson().fromJson(it, KIOUser::class.java) } ?: return
                DataManager.shared.saveCurrentUserUseCase(user)
                DataManager.shared.saveCurrentUserCredentials(username, password)
                // The username is what is added as the email.
                DataManager.shared.addLoggedUserEmailToAppUsers(username)
                KIOSceneDelegate.shared.setCurrentActivityFrom(activity)
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                activity.showFailureMessage(message)
            }
        })
    }
}

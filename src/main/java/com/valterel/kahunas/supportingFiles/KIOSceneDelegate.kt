package com.valterel.kahunas.supportingFiles

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.coach.CoachActivity
import com.valterel.kahunas.lobby.ClientHomeActivity
import com.valterel.kahunas.login.LoginActivity

/**
 * Routes the app to its first real screen by the stored user: no user signs in, a client (or a
 * coach viewing as a client) goes to the client home, a coach to the coach screen. The screen
 * shown before is closed.
 */
class KIOSceneDelegate {
    companion object {
        val shared: KIOSceneDelegate by lazy { KIOSceneDelegate() }
    }

    fun setCurrentActivityFrom(activity: AppCompatActivity) {
        val user = DataManager.shared.getCurrentUser()
        val intent = when {
            user == null -> Intent(activity, LoginActivity::class.java)
            user.isClient -> Intent(activity, ClientHomeActivity::class.java)
            else -> Intent(activity, CoachActivity::class.java)
        }
        // Starts a new task without the screens shown before, so back can't return to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}

package com.valterel.kahunas.coach.clientView

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.databinding.ClientViewActivityBinding
import com.valterel.kahunas.remoteMessages.RemoteMessageData
import com.valterel.kahunas.remoteMessages.openPushNotification
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

/**
 * The coach's view of one client: hosts client_view_navigation, whose start, ViewClientFragment,
 * gets the client as the JSON "user" argument.
 */
class ClientViewActivity : BaseActivity<ClientViewActivityBinding>(ClientViewActivityBinding::inflate) {

    companion object {
        private const val USER = "user"

        /** push: a tapped push's notification JSON (CoachActivity), opened over the client's view. */
        fun start(context: Context, user: KIOUser, push: String? = null) {
            // The user is passed as JSON; a null push is stored as a null extra.
            context.startActivity(Intent(context, ClientViewActivity::class.java).putExtra(USER, Gson().toJson(user))
                .putExtra(RemoteMessageData.PUSH_NOTIFICATION.value, push))
        }
    }

    override fun onViewInflated() {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The graph is set in code so its start destination gets the user argument.
        navHost.navController.setGraph(R.navigation.client_view_navigation, bundleOf(USER to intent.getStringExtra(USER)))
        // Runs after the graph is set, so the pushed screen opens over the client's view.
        openPushNotification()
    }
}

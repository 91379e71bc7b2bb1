package com.valterel.kahunas.coach.clientView

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.databinding.ClientViewActivityBinding
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

/**
 * The coach's view of one client: hosts client_view_navigation, whose start, ViewClientFragment,
 * gets the client as the JSON "user" argument.
 */
class ClientViewActivity : BaseActivity<ClientViewActivityBinding>(ClientViewActivityBinding::inflate) {

    companion object {
        private const val USER = "user"

        fun start(context: Context, user: KIOUser) {
            context.startActivity(Intent(context, ClientViewActivity::class.java).putExtra(USER, Gson().toJson(user)))
        }
    }

    override fun onViewInflated() {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navHost.navController.setGraph(R.navigation.client_view_navigation, bundleOf(USER to intent.getStringExtra(USER)))
    }
}

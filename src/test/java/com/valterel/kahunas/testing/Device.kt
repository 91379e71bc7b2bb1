package com.valterel.kahunas.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Puts the device online (a Wi-Fi network with internet) or offline (no network), as a phone's
 * connectivity service does, and tells the registered network callbacks.
 */
fun setOnline(context: Context, online: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // Taken before the change, so onLost receives the network that was active. It is null when the
    // device was already offline.
    val lost = cm.activeNetwork
    if (online) {
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Internet capability is set on the new active network before callbacks hear of it.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        // Callbacks are told only after both the network info and capabilities are set, so they
        // see a connected network with internet.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    } else {
        shadowOf(cm).setActiveNetworkInfo(null)
        // With no previous network, no callback is told anything.
        lost?.let { network -> shadowOf(cm).networkCallbacks.forEach { it.onLost(network) } }
    }
}

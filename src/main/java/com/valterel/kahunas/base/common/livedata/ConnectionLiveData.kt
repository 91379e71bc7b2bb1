/*
 * Publishes whether an internet-capable network is available, but only while the LiveData has
 * active observers. Activation registers a network callback and posts the active network's current
 * state. The callback then keeps a set of available networks with internet, and the value follows
 * whether that set is non-empty. An optional listener is also told of each availability or loss
 * event, and setExplicitValue lets callers post a value directly.
 */
package com.valterel.kahunas.base.common.livedata

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections

class ConnectionLiveData(context: Context) : LiveData<Boolean>() {

    var onlineStatusListener: OnlineStatusListener? = null

    private val cm: ConnectivityManager
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * Holds networks reported available with the internet capability and not yet lost; its size
     * alone decides the posted value.
     */
    internal val validNetworks: MutableSet<Network> = Collections.synchronizedSet(HashSet())

    init {
        // obtain the connectivity manager system service
        cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onActive() {
        // Each activation builds a fresh callback, which pairs with the single unregister in
        // onInactive.
        networkCallback = createNetworkCallback()
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(networkRequest, networkCallback)

        // The comparison with true maps a missing active network or missing capabilities to false.
        val currentState =
            cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )
            } == true

        // postValue delivers later on the main thread, so value may still hold an earlier state
        // when this check runs.
        if (value != currentState)
            postValue(currentState)
    }

    override fun onInactive() {
        cm.unregisterNetworkCallback(networkCallback)
        // A network lost while inactive is never heard of, so the set is emptied; the callback
        // registered on the next activation hears the available networks again.
        validNetworks.clear()
    }

    private fun createNetworkCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(this::class.java.simpleName, "onAvailable: $network")
            val hasInternet = cm.getNetworkCapabilities(network)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            Log.d(
                this::class.java.simpleName,
                "onAvailable: $network, $hasInternet"
            )
            if (hasInternet == true) {
                // The add runs on an IO coroutine while onLost removes on the callback thread, so
                // the set is a synchronized one.
                CoroutineScope(Dispatchers.IO).launch {
                    Log.d(
                        this::class.java.simpleName,
                        "onAvailable: adding network. $network"
                    )
                    validNetworks.add(network)
                    checkValidNetworks()
                }
            }
            // This is called for every available network, even one without internet, and may run
            // before the IO coroutine has added it.
            onlineStatusListener?.isOnline()
        }

        override fun onLost(network: Network) {
            Log.d(this::class.java.simpleName, "onLost: $network")
            validNetworks.remove(network)
            checkValidNetworks()
            // This is called for each lost network even when other valid networks remain and the
            // value stays true.
            onlineStatusListener?.isOffline()
        }
    }

    @SuppressLint("NullSafeMutableLiveData")
    fun setExplicitValue(isOnline: Boolean) {
        postValue(isOnline)
    }

    private fun checkValidNetworks() {
        // For example, with two valid networks and one lost, the size becomes 1 and the status
        // stays true.
        val currentStatus = validNetworks.size > 0
        // Comparing with the current value avoids posting the same state again.
        if (value != currentStatus) {
            postValue(validNetworks.size > 0)
        }
    }
}

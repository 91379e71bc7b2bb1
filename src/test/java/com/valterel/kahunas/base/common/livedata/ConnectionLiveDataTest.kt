/*
 * Checks that ConnectionLiveData, driven through Robolectric's shadow connectivity manager, keeps
 * reporting offline when an unrelated network is lost after the observer left and came back while
 * offline.
 */
package com.valterel.kahunas.base.common.livedata

import android.net.ConnectivityManager
import androidx.lifecycle.Observer
import com.valterel.kahunas.testing.setOnline
import com.valterel.kahunas.testing.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectionLiveDataTest {
    @Test
    fun aNetworkLostWhileNoOneObservesIsNotCountedLater() {
        val app = RuntimeEnvironment.getApplication()
        setOnline(app, false)
        val connection = ConnectionLiveData(app)
        val observer = Observer<Boolean> {}
        connection.observeForever(observer)
        setOnline(app, true)
        until { connection.value == true }

        // Removing the observer before going offline is the case under test: the loss happens
        // while no one observes.
        connection.removeObserver(observer)
        setOnline(app, false)
        connection.observeForever(observer)
        until { connection.value == false }

        // another network comes and goes while the device stays offline
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(9)) }
        until { true }
        // Losing a network that was never reported as available must leave the value false.
        assertEquals(false, connection.value)
    }
}

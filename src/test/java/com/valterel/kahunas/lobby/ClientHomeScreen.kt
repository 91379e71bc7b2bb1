package com.valterel.kahunas.lobby

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.AppState
import com.valterel.kahunas.base.PlaceholderFragment
import com.valterel.kahunas.data.moduleDeps.checkInModules
import com.valterel.kahunas.data.moduleDeps.dashboardModules
import com.valterel.kahunas.data.moduleDeps.profileModules
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.testing.until
import java.time.Duration
import org.koin.core.context.loadKoinModules
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The client home launched as the start launches it, for a signed-in client. A destination whose
 * fragment can't be made here opens as the shared placeholder, so a test can still see where a
 * tap leads.
 */
class ClientHomeScreen(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(ClientHomeActivity::class.java, intent)
    val activity: ClientHomeActivity = controller.get()

    init {
        // Set before setup so the activity starts as if the app were already initialized; reset()
        // clears it.
        AppState.isInitialized = true
        // the profile refresh and the unread count (and the check-in forms) come from the use cases, as the app's Koin has them
        loadKoinModules(listOf(networkModule, dashboardModules, profileModules, checkInModules))
        // The factory has to be in place before setup(), because the nav host creates its
        // fragments during setup.
        activity.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                runCatching { super.instantiate(classLoader, className) }.getOrElse { PlaceholderFragment() }
        }
        controller.setup()
        // Lets the nav host settle on its start destination before a test reads it.
        idle()
    }

    /** The latest alert the app showed (the app's alerts are AppCompat ones). */
    val alert: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    val navController: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    val destination: Int? get() = navController.currentDestination?.id
    val arguments: Bundle? get() = navController.currentBackStackEntry?.arguments
    val shownFragment: Fragment?
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    fun tap(view: View) {
        view.performClick()
        idle()
    }

    /**
     * Tabs are found by their menu item id inside the bottom navigation view.
     */
    fun tapTab(id: Int) = tap(activity.bottomNav.findViewById(id))

    /** Runs the main looper, letting its clock go on by [ms]. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [condition] holds (server answers come on other threads). */
    fun waitFor(condition: () -> Boolean) = until(10, condition)

    companion object {
        fun reset() {
            AppState.isInitialized = false
        }
    }
}

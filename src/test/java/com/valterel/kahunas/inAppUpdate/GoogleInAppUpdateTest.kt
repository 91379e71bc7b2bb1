/*
 * Drives GoogleInAppUpdate with Play's FakeAppUpdateManager put in place of its real manager, and
 * records the update type of every flow started on the fake. A start requested before any check
 * calls the check callback instead of starting anything. A check made while an immediate update is
 * already downloading starts the immediate flow again.
 */
package com.valterel.kahunas.inAppUpdate

import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleInAppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A launcher that launches nothing. It is passed wherever the update flow or the callbacks
     * need one.
     */
    private val launcher = object : ActivityResultLauncher<IntentSenderRequest>() {
        override val contract = ActivityResultContracts.StartIntentSenderForResult()
        override fun launch(input: IntentSenderRequest, options: ActivityOptionsCompat?) {}
        override fun unregister() {}
    }

    /** Play's fake update manager, counting the update flows started on it. */
    private val started = ArrayList<Int>()
    private val manager = object : FakeAppUpdateManager(app) {
        override fun startUpdateFlowForResult(info: AppUpdateInfo, launcher: ActivityResultLauncher<IntentSenderRequest>, options: AppUpdateOptions): Boolean {
            started.add(options.appUpdateType())
            return super.startUpdateFlowForResult(info, launcher, options)
        }
    }

    /**
     * Replaces the backing field of the lazy appUpdateManager property with an already-made lazy
     * that holds the fake, so the class uses the fake. The first callback appends "check" to
     * record each check request.
     */
    private fun update(checks: MutableList<String>) = GoogleInAppUpdate(app).also { update ->
        GoogleInAppUpdate::class.java.getDeclaredField("appUpdateManager\$delegate").apply { isAccessible = true }.set(update, lazyOf(manager))
        update.setCallbacks({ checks.add("check") }, {}, {}, launcher, launcher)
    }

    @Test
    fun aStartBeforeAnyCheckAsksForACheck() {
        val checks = ArrayList<String>()
        update(checks).startImmediateUpdate()
        assertEquals(listOf("check"), checks)
    }

    @Test
    fun anImmediateUpdateInProgressAtStartIsResumed() {
        // Puts the fake into the state of an immediate update that was started, accepted and is
        // downloading. started is cleared so that only flows started by the check are counted.
        manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        manager.startUpdateFlowForResult(manager.appUpdateInfo.result, launcher, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
        manager.userAcceptsUpdate()
        manager.downloadStarts()
        started.clear()

        // the app restarted while the update downloads
        update(ArrayList()).checkForUpdates({}, {}, false)
        // Idles the main looper so the callbacks posted there run before started is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AppUpdateType.IMMEDIATE), started)
    }
}

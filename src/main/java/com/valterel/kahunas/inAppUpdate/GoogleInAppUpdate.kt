/*
 * Wraps the Play Core app update manager behind the InAppUpdate interface. A caller first passes
 * its callbacks and two result launchers through setCallbacks, then runs checkForUpdates, which
 * caches the returned update info and reports a simplified AppUpdateInfoModel. The start methods
 * launch an immediate or flexible flow from that cached info, or ask the caller to check again
 * when none is cached. During a flexible flow a registered listener relays download progress and
 * completion. After that, completeUpdate installs the update, and destroyInstallStateListener
 * detaches the listener when the cached info allows a flexible update.
 */
package com.valterel.kahunas.inAppUpdate

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class GoogleInAppUpdate(
    private val context: Context,
) : InAppUpdate {

    /**
     * Built on first access, so constructing this class does not touch Play Core until a method
     * needs the manager.
     */
    private val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(context)
    }

    /**
     * Both launchers stay null until setCallbacks runs, and the matching start method does nothing
     * while its launcher is null.
     */
    private var immediateUpdateLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    private var flexibleUpdateLauncher: ActivityResultLauncher<IntentSenderRequest>? = null

    /**
     * Set only when a check finds UPDATE_AVAILABLE or an update in progress. It stays null until
     * then, and the start methods ask for a check instead of launching a flow.
     */
    private var latestAppUpdateInfo: AppUpdateInfo? = null
    /**
     * Invoked by the start methods when no update info is cached, so the caller can run
     * checkForUpdates first.
     */
    private var needToCheckForUpdate: (() -> Unit)? = null
    private var showUpdateReadyCallback: (() -> Unit)? = null
    private var showProgressCallback: (() -> Unit)? = null


    /**
     * Must run before either start method, because those return early without launchers, and
     * before any listener event or resumed flow can reach a caller callback.
     */
    fun setCallbacks(
        checkForUpdateCallback: () -> Unit,
        updateReadyCallback: () -> Unit,
        progressCallback: () -> Unit,
        immediateLauncher: ActivityResultLauncher<IntentSenderRequest>,
        flexibleLauncher: ActivityResultLauncher<IntentSenderRequest>,
    ) {
        needToCheckForUpdate = checkForUpdateCallback
        showUpdateReadyCallback = updateReadyCallback
        immediateUpdateLauncher = immediateLauncher
        flexibleUpdateLauncher = flexibleLauncher
        showProgressCallback = progressCallback
    }

    /**
     * Only the DOWNLOADED and DOWNLOADING states reach the caller, and every other install status
     * is ignored.
     */
    private val installStateUpdatedListener = InstallStateUpdatedListener { installState ->
        when (installState.installStatus()) {
            InstallStatus.DOWNLOADED -> showUpdateReadyCallback?.invoke()
            InstallStatus.DOWNLOADING -> showProgressCallback?.invoke()
        }
    }

    override fun startImmediateUpdate() {
        // Without a launcher there is nothing to start the flow with, so the call is dropped
        // silently instead of asking for a check.
        immediateUpdateLauncher ?: return
        latestAppUpdateInfo?.let { updateInfo ->
            appUpdateManager.startUpdateFlowForResult(
                updateInfo,
                immediateUpdateLauncher!!,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
            )
        } ?: run {
            needToCheckForUpdate?.invoke()
        }
    }

    override fun startFlexibleUpdate() {
        flexibleUpdateLauncher ?: return
        latestAppUpdateInfo?.let { updateInfo ->
            appUpdateManager.registerListener(installStateUpdatedListener)
            appUpdateManager.startUpdateFlowForResult(
                updateInfo,
                flexibleUpdateLauncher!!,
                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
            )
        } ?: run {
            needToCheckForUpdate?.invoke()
        }
    }

    override fun checkForUpdates(
        onSuccess: (AppUpdateInfoModel) -> Unit,
        onFailure: (Exception) -> Unit,
        shouldRemindUserForFlexibleUpdate: Boolean
    ) {
        // The three checks below are independent. For example, a result of
        // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS resumes the immediate flow, and because it is not
        // UPDATE_AVAILABLE it still reaches the final branch and reports no update available.
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->

                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update with this info.
                    latestAppUpdateInfo = appUpdateInfo
                    // The info is cached just above because startImmediateUpdate reads it, and
                    // without an immediate launcher this call does nothing.
                    startImmediateUpdate()
                }

                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    // If an in-app update is already downloaded, notify the user
                    showUpdateReadyCallback?.invoke()
                }

                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    latestAppUpdateInfo = appUpdateInfo
                    // Immediate takes precedence when both types are allowed, so the model then
                    // reports flexible as not allowed even if Play allows it. With only flexible
                    // allowed and no reminder requested, the result is (false, false, true).
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // Immediate update allowed
                        onSuccess(
                            AppUpdateInfoModel(
                                isUpdateAvailable = true,
                                isImmediateUpdateAllowed = true,
                                isFlexibleUpdateAllowed = false
                            )
                        )
                    } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        // Flexible update is only reported as available when the caller asks for a reminder
                        onSuccess(
                            AppUpdateInfoModel(
                                isUpdateAvailable = shouldRemindUserForFlexibleUpdate,
                                isImmediateUpdateAllowed = false,
                                isFlexibleUpdateAllowed = true
                            )
                        )

                    } else {
                        // No update type allowed
                        onSuccess(
                            AppUpdateInfoModel(
                                isUpdateAvailable = true,
                                isImmediateUpdateAllowed = false,
                                isFlexibleUpdateAllowed = false
                            )
                        )
                    }
                } else {
                    // No update available
                    onSuccess(
                        AppUpdateInfoModel(
                            isUpdateAvailable = false,
                            isImmediateUpdateAllowed = false,
                            isFlexibleUpdateAllowed = false
                        )
                    )
                }
            }
            .addOnFailureListener {
                // The exception is forwarded unchanged, and the cached info is left as it was, so
                // the start methods still use any earlier info.
                onFailure(it)
            }
    }


    fun destroyInstallStateListener() {
        try {
            // Unregisters only when cached info exists and allows a flexible update. Any exception
            // is printed and swallowed, so the caller never sees it.
            latestAppUpdateInfo?.let {
                if (it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    appUpdateManager.unregisterListener(installStateUpdatedListener)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun completeUpdate() {
        // Asks Play Core to install the update downloaded by the flexible flow, which is the state
        // reported through the update-ready callback.
        appUpdateManager.completeUpdate()
    }
}

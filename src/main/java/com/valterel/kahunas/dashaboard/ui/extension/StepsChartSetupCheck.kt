/*
 * Opens the steps dialog only when Health Connect is installed, its SDK is available, the app
 * holds all health permissions, and a stored flag says it is connected. Any failed check calls
 * errorCallBack instead, so exactly one of the two runs.
 */
package com.valterel.kahunas.dashaboard.ui.extension

import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.wearables.HealthConnectProvider
import com.valterel.kahunas.supportingFiles.wearables.WearableConstants

suspend fun checkHealthConnectAndShowSteps(
    activity: AppCompatActivity,
    errorCallBack: () -> Unit
) {
    // Either of the two package names counts as installed.
    val isHealthConnectInstalled = activity.packageManager.getInstalledPackages(0).find {
        it.packageName == "com.google.android.apps.healthdata" ||
                it.packageName == "com.android.healthconnect"
    } != null

    // This returns before the permission check, which is never reached on devices without Health
    // Connect.
    if (!(HealthConnectProvider.isHealthConnectSDKAvailable(
            activity,
            activity.packageName
        ) && isHealthConnectInstalled)
    ) {
        return errorCallBack()
    }

    val isHealthPermissionsGranted = HealthConnectProvider.isAllHealthPermissionsGranted(
        activity
    )

    // All three conditions must hold.
    return if (
        HealthConnectProvider.isHealthConnectAvailable(activity)
        && isHealthPermissionsGranted
        && DataManager.shared.getBoolean(WearableConstants.IS_HEALTH_CONNECT_CONNECTED)
    ) {
        showStepsDialog(activity)
    } else errorCallBack()
}

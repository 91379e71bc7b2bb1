/*
 * Holds the simplified update-check result that checkForUpdates reports to callers.
 */
package com.valterel.kahunas.inAppUpdate

data class AppUpdateInfoModel(
    val isUpdateAvailable: Boolean,
    val isImmediateUpdateAllowed: Boolean,
    val isFlexibleUpdateAllowed: Boolean,
)

package com.valterel.kahunas.inAppUpdate

/**
 * Implementations report availability through callbacks. The start methods act on the result of
 * the last successful check.
 */
interface InAppUpdate {
    /**
     * Check for the latest update.
     * @param shouldRemindUserForFlexibleUpdate Defines whether a flexible update is reported as available at this moment.
     */
    fun checkForUpdates(
        onSuccess: (AppUpdateInfoModel) -> Unit,
        onFailure: (Exception) -> Unit,
        shouldRemindUserForFlexibleUpdate: Boolean = true,
    )

    /**
     * Blocks use of the app until the update is installed.
     */
    fun startImmediateUpdate()

    fun startFlexibleUpdate()
}

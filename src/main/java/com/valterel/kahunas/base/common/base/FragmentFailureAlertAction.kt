/*
 * Turns an ErrorEntity into an alert on a BaseFragment when the instance is invoked as a
 * no-argument function, then records the error and marks a dialog as visible on that fragment.
 * Most subtypes pick a string resource for showErrorAlertWithSupport. Server errors show their own
 * message, with a special case for deactivated-account messages and an optional override callback.
 * Unlike the activity version, socket timeouts also go through showErrorAlertWithSupport.
 */
package com.valterel.kahunas.base.common.base

import com.valterel.kahunas.R
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.supportingFiles.DataManager

internal class FragmentFailureAlertAction(
    private val error: ErrorEntity,
    private val baseFragment: BaseFragment<*, *, *>,
    private val overrideAlertDialogCallBack: (() -> Unit)? = null,
) : () -> Unit {

    override fun invoke() {

        when {
            error is ErrorEntity.InternalServerError || error is ErrorEntity.BadRequest -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_bad_request))
            }
            error is ErrorEntity.NotFound -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_not_found))
            }
            error is ErrorEntity.AndroidError -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_android_error))
            }
            error is ErrorEntity.UnSupportedMediaType -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_unsupportedmedia))
            }
            error is ErrorEntity.MalFormedJson -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_malformedJson))
            }
            error is ErrorEntity.JsonSyntaxException -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_malformedJson))
            }
            error is ErrorEntity.UniqueConstraintError -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_unique_constraint))
            }
            error is ErrorEntity.NetworkConnection -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.failure_network_connection))
            }
            error is ErrorEntity.Unknown || error is ErrorEntity.ApiRateLimitExceeded || error is ErrorEntity.IllegalStateException ||
                error is ErrorEntity.Forbidden -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.something_went_wrong))
            }
            error is ErrorEntity.SocketTimedOutException -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.socket_timeout_message))
            }
            error is ErrorEntity.ServerError -> {
                // Both conditions must hold: the message contains
                // KahunasConstants.accountDetactivatedMessage as a substring, and DataManager
                // reports shouldGiveVisitedClientUser. The alert then gets the same text with the
                // extra arguments false and true, and any override callback is skipped.
                if (error.error.contains(KahunasConstants.accountDetactivatedMessage) && DataManager.shared.shouldGiveVisitedClientUser()) {
                    baseFragment.showErrorAlertWithSupport(error.error, false, true)
                } else {
                    // When a callback was supplied, it runs instead of the alert.
                    when (overrideAlertDialogCallBack == null) {
                        true -> baseFragment.showErrorAlertWithSupport(error.error)
                        else -> overrideAlertDialogCallBack.invoke()
                    }
                }
            }

            else -> {
                baseFragment.showErrorAlertWithSupport(baseFragment.getString(R.string.something_went_wrong))
            }
        }
        // Runs after every branch, including the override path where no alert may have been shown,
        // so lastError and isDialogVisible always reflect the latest invocation.
        baseFragment.lastError = error
        baseFragment.isDialogVisible = true
    }
}

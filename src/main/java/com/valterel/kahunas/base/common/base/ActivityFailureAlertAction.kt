/*
 * Turns an ErrorEntity into a user-facing alert on a BaseActivity when the instance is invoked as
 * a plain function. Most subtypes pick a string resource for showErrorAlertWithSupport. Socket
 * timeouts use the plain showAlert instead. Server errors show their own message text or hand off
 * to an optional override callback. The when is checked top to bottom, so the first matching
 * branch wins, and no state is kept between calls.
 */
package com.valterel.kahunas.base.common.base

import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.supportingFiles.Extensions

/**
 * Implementing () -> Unit lets a caller pass the instance wherever a no-argument lambda is
 * expected and run it later with invoke or ().
 */
internal class ActivityFailureAlertAction(
    private val error: ErrorEntity,
    private val baseActivity: BaseActivity<*>,
    private val overrideAlertDialogCallBack: (() -> Unit)? = null,
) : () -> Unit {

    override fun invoke() {

        when {
            error is ErrorEntity.InternalServerError || error is ErrorEntity.BadRequest -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_bad_request))
            }
            error is ErrorEntity.NotFound -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_not_found))
            }
            error is ErrorEntity.AndroidError -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_android_error))
            }
            error is ErrorEntity.UnSupportedMediaType -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_unsupportedmedia))
            }
            error is ErrorEntity.MalFormedJson -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_malformedJson))
            }
            error is ErrorEntity.JsonSyntaxException -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_malformedJson))
            }
            error is ErrorEntity.UniqueConstraintError -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_unique_constraint))
            }
            error is ErrorEntity.NetworkConnection -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.failure_network_connection))
            }
            error is ErrorEntity.Unknown || error is ErrorEntity.ApiRateLimitExceeded || error is ErrorEntity.IllegalStateException ||
                error is ErrorEntity.Forbidden -> {
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.something_went_wrong))
            }
            error is ErrorEntity.SocketTimedOutException -> {
                // with(Extensions) brings the showAlert extension declared inside Extensions into
                // scope; without it this call does not resolve.
                with(Extensions) {
                    baseActivity.showAlert(baseActivity.getString(R.string.socket_timeout_message))
                }
            }
            error is ErrorEntity.ServerError -> {
                when {
                    // With no override, the server's own message text is shown; a supplied
                    // callback replaces the alert entirely.
                    overrideAlertDialogCallBack == null -> baseActivity.showErrorAlertWithSupport(error.error)
                    else -> overrideAlertDialogCallBack.invoke()

                }
            }

            else -> {
                // Any subtype not matched above gets the generic message.
                baseActivity.showErrorAlertWithSupport(baseActivity.getString(R.string.something_went_wrong))
            }
        }
    }
}

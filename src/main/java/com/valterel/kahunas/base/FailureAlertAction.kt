/*
 * Turns an ErrorEntity into an alert on a bottom-sheet dialog. When invoked, it picks a string
 * resource for the error's subtype and shows it through showErrorAlertWithSupport. The error and
 * the dialog are fixed at construction, and the class is itself a () -> Unit, so it can be passed
 * anywhere a no-argument callback is expected. ServerError is the one case that shows text carried
 * by the error itself, or runs a caller-supplied callback instead.
 */
package com.valterel.kahunas.base

import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.error.ErrorEntity

internal class FailureAlertAction(
    private val error: ErrorEntity,
    private val dialog: BaseBottomSheetDialog<*>,
    private val overrideAlertDialogCallBack: (() -> Unit?)?
) : () -> Unit {
    override fun invoke() {
        // Subtypes not named below reach else and get the generic message, so a new ErrorEntity
        // variant shows that text until it is given its own branch.
        when (error) {
            is ErrorEntity.BadRequest,
            is ErrorEntity.InternalServerError,
                -> {
                val errorMessage = dialog.context.getString(R.string.failure_bad_request)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.NotFound -> {
                val errorMessage = dialog.context.getString(R.string.failure_not_found)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.AndroidError -> {
                val errorMessage = dialog.context.getString(R.string.failure_android_error)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.UnSupportedMediaType -> {
                val errorMessage = dialog.context.getString(R.string.failure_unsupportedmedia)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.MalFormedJson -> {
                val errorMessage = dialog.context.getString(R.string.failure_malformedJson)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.JsonSyntaxException -> {
                // Shares the malformed-JSON text with MalFormedJson.
                val errorMessage = dialog.context.getString(R.string.failure_malformedJson)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.UniqueConstraintError -> {
                val errorMessage = dialog.context.getString(R.string.failure_unique_constraint)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.NetworkConnection -> {
                val errorMessage = dialog.context.getString(R.string.failure_network_connection)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.Forbidden,
            is ErrorEntity.Unknown,
            is ErrorEntity.IllegalStateException,
            is ErrorEntity.ApiRateLimitExceeded,
                -> {
                    // These four show the same generic text as the else branch.
                    val errorMessage = dialog.context.getString(R.string.something_went_wrong)
                    dialog.showErrorAlertWithSupport(errorMessage)
                }

            is ErrorEntity.SocketTimedOutException -> {
                val errorMessage = dialog.context.getString(R.string.socket_timeout_message)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
            is ErrorEntity.ServerError -> {
                // isNull() picks the path: either the server's own text from error.error is shown,
                // or the override callback runs, in which case this class shows no alert itself.
                if (overrideAlertDialogCallBack.isNull()){
                    dialog.showErrorAlertWithSupport(error.error)
                }else{
                    // The callback's nullable Unit result is ignored.
                    overrideAlertDialogCallBack?.invoke()
                }
            }


            else -> {
                val errorMessage = dialog.context.getString(R.string.something_went_wrong)
                dialog.showErrorAlertWithSupport(errorMessage)
            }
        }
    }
}

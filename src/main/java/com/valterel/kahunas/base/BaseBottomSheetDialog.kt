package com.valterel.kahunas.base

import android.content.Context
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valterel.kahunas.base.common.dialog.ErrorDialogFragment
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.extensions.getActivityFromContext

/** Base of the app's bottom sheets: the binding is the sheet's content; failures show as error alerts. */
abstract class BaseBottomSheetDialog<VB : ViewBinding>(
    context: Context,
    inflate: (LayoutInflater) -> VB
) : BottomSheetDialog(context) {

    /**
     * Built in the property initializer, which runs before the init block below, so binding exists
     * when setContentView runs.
     */
    val binding: VB = inflate(layoutInflater)

    init {
        setContentView(binding.root)
    }

    /** Shows the error alert with "Contact support" over the activity that shows this sheet. */
    fun showErrorAlertWithSupport(message: String) {
        // The alert is silently dropped when the dialog's context does not lead to a
        // FragmentActivity.
        val activity = context.getActivityFromContext() as? FragmentActivity ?: return
        // Showing a DialogFragment after state is saved throws IllegalStateException, so the alert
        // is dropped instead.
        if (activity.supportFragmentManager.isStateSaved) return
        ErrorDialogFragment.newInstance(message).show(activity.supportFragmentManager, ErrorDialogFragment.TAG)
    }

    /** Shows the alert for error; for a server error, overrideAlertDialogCallBack runs instead when given. */
    fun handleFailure(error: ErrorEntity, overrideAlertDialogCallBack: (() -> Unit?)? = null) =
        FailureAlertAction(error, this, overrideAlertDialogCallBack).invoke()
}

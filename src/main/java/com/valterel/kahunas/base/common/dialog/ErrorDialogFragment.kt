/*
 * Shows a modal alert whose message and options come from the fragment arguments. It can add a
 * support button, and it has an OK button that, for a deactivated account, stops the
 * view-as-client mode and finishes the host activity. newInstance stores the options in the
 * arguments Bundle so they survive recreation. The dismiss callback is kept only in a field, so a
 * fragment rebuilt by the system has none.
 */
package com.valterel.kahunas.base.common.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import io.gleap.Gleap

class ErrorDialogFragment :
    DialogFragment() {
    var onDismissCallback: (() -> Unit)? = null

    companion object {
        private const val ARG_MESSAGE = "arg_message"
        private const val ARG_ENABLE_SUPPORT = "arg_enable_support"
        private const val ARG_IS_ACCOUNT_DEACTIVATED = "arg_is_account_deactivated"

        const val TAG = "ErrorDialogFragment"

        fun newInstance(
            message: String,
            enableSupport: Boolean = true,
            isAccountDeactivated: Boolean = false,
            onDismiss: (() -> Unit)? = null
        ): ErrorDialogFragment {
            val fragment = ErrorDialogFragment()
            val args = Bundle().apply {
                putString(ARG_MESSAGE, message)
                putBoolean(ARG_ENABLE_SUPPORT, enableSupport)
                putBoolean(ARG_IS_ACCOUNT_DEACTIVATED, isAccountDeactivated)
            }
            fragment.arguments = args
            fragment.onDismissCallback = onDismiss
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // A missing message shows an empty body rather than failing.
        val message = requireArguments().getString(ARG_MESSAGE) ?: ""
        // The default of true matches newInstance, so the support button appears unless it is
        // explicitly turned off.
        val enableSupport = requireArguments().getBoolean(ARG_ENABLE_SUPPORT, true)
        val isAccountDeactivated = requireArguments().getBoolean(ARG_IS_ACCOUNT_DEACTIVATED, false)
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(KIOThemeManager.shared.appTitle)
            .setMessage(message)

        if (enableSupport) {
            builder.setNeutralButton(getString(R.string.contact_support)) { _, _ ->
                Gleap.getInstance().open()
            }
        }

        // For an active account OK only closes the dialog; the deactivated path also leaves the
        // current screen.
        builder.setPositiveButton(getString(R.string.ok_title)) { _, _ ->
            if (isAccountDeactivated) {
                DataManager.shared.stopViewAsClient()
                activity?.finish()
            }
        }
        // With a deactivated account, back presses and outside taps are ignored, so the dialog
        // closes only through a button.
        isCancelable = !isAccountDeactivated
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs on every dismissal, button taps included, after the platform has done its own
        // dismiss work.
        onDismissCallback?.invoke()
    }
}

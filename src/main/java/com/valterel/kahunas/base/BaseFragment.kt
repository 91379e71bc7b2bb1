package com.valterel.kahunas.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.google.android.material.snackbar.Snackbar
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.base.common.dialog.ErrorDialogFragment
import com.valterel.kahunas.base.common.error.ErrorEntity

/**
 * Base of the app's fragments: binding is inflated with the view and is null outside the view's
 * lifetime; error alerts, a progress dialog, snack bars and delayed jobs.
 */
abstract class BaseFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : Fragment() {

    /**
     * Null before onCreateView and after onDestroyView; callers must go through ?. and not hold
     * it.
     */
    var binding: VB? = null
        private set

    /** The last error shown by a failure alert action, and whether its alert is still open. */
    var lastError: ErrorEntity? = null
    /**
     * Cleared by the alert's dismiss callback below.
     */
    var isDialogVisible = false

    private var progressDialog: KahunasProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        // Hides the progress dialog before the view goes, so it cannot outlive the view.
        showProgress(false)
        super.onDestroyView()
        // Cleared after super so that nothing keeps the destroyed view alive through binding.
        binding = null
    }

    /**
     * Shows the error alert. enableSupport adds "Contact support"; isAccountDeactivated makes the
     * alert modal, and its OK ends view-as-client and closes the screen.
     */
    fun showErrorAlertWithSupport(message: String, enableSupport: Boolean = true, isAccountDeactivated: Boolean = false) {
        // Showing after onSaveInstanceState throws IllegalStateException, so the alert is dropped
        // then.
        if (!isAdded || childFragmentManager.isStateSaved) return
        ErrorDialogFragment.newInstance(message, enableSupport, isAccountDeactivated) { isDialogVisible = false }
            .show(childFragmentManager, ErrorDialogFragment.TAG)
    }

    /** Shows or hides the modal progress dialog. */
    fun showProgress(show: Boolean) {
        if (!show) {
            // Allowing state loss lets the dialog be hidden even after state is saved; a dialog
            // that was never added is only forgotten.
            progressDialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
            progressDialog = null
        } else if (progressDialog == null && isAdded && !childFragmentManager.isStateSaved) {
            progressDialog = KahunasProgressDialog().also {
                // Back and outside taps cannot close it; only showProgress(false) does.
                it.isCancelable = false
                it.show(childFragmentManager, PROGRESS_TAG)
            }
        }
    }

    fun showSnackBar(@StringRes message: Int, actionText: String, action: () -> Unit) {
        // No snack bar when the view does not exist.
        val root = view ?: return
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).setAction(actionText) { action() }.show()
    }

    /** Runs job after delay ms if the fragment is still added, e.g. once its transition is over. */
    fun runDelayedJobOfTransition(delay: Long = BaseActivity.TRANSITION_DELAY, job: () -> Unit) {
        // The post is never removed. isAdded is the only guard, so job may run while the view is
        // destroyed and binding is null.
        Handler(Looper.getMainLooper()).postDelayed({ if (isAdded) job() }, delay)
    }

    companion object {
        private const val PROGRESS_TAG = "progress"
    }
}

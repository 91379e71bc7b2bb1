package com.valterel.kahunas.base.common.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.valterel.kahunas.base.common.dialog.ErrorDialogFragment
import com.valterel.kahunas.base.common.error.ErrorEntity

/**
 * Base of the app's activities: inflates the view binding, makes it the content view and then
 * calls onViewInflated; shows failures as error alerts.
 */
abstract class BaseActivity<VB : ViewBinding>(
    private val inflate: (LayoutInflater) -> VB
) : AppCompatActivity() {

    /**
     * Reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var binding: VB
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated after super.onCreate so the theme is applied. It becomes the content view
        // before onViewInflated, so subclasses can use its views there.
        binding = inflate(layoutInflater)
        setContentView(binding.root)
        onViewInflated()
    }

    /** Sets up the screen; binding is the content view by then. */
    abstract fun onViewInflated()

    /** Shows the error alert with its "Contact support" button. */
    fun showErrorAlertWithSupport(message: String) {
        // No alert while finishing, or after state is saved, where show would throw
        // IllegalStateException.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        ErrorDialogFragment.newInstance(message).show(supportFragmentManager, ErrorDialogFragment.TAG)
    }

    /** Shows the alert for error; for a server error, overrideAlertDialogCallBack runs instead when given. */
    fun handleFailure(error: ErrorEntity, overrideAlertDialogCallBack: (() -> Unit)? = null) =
        ActivityFailureAlertAction(error, this, overrideAlertDialogCallBack).invoke()

    /** Runs job on the main thread after delay ms, e.g. once a screen transition is over. */
    fun runDelayedJobOfTransition(delay: Long = TRANSITION_DELAY, job: () -> Unit) {
        // Not tied to the lifecycle: job still runs if the activity has finished or been destroyed
        // meanwhile, so job must check that itself.
        Handler(Looper.getMainLooper()).postDelayed(job, delay)
    }

    companion object {
        /**
         * 300 ms, also the default delay in BaseFragment.
         */
        const val TRANSITION_DELAY = 300L
    }
}

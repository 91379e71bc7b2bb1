package com.valterel.kahunas.base.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBinding
import com.valterel.kahunas.base.common.error.ErrorEntity
import kotlinx.coroutines.launch

/**
 * A fragment driven by a BaseViewModel: each state S is rendered while the view is started, and
 * failures are shown through FragmentFailureAlertAction.
 */
abstract class BaseFragment<VB : ViewBinding, S, A>(
    inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : com.valterel.kahunas.base.BaseFragment<VB>(inflate) {

    /**
     * Must be usable by onViewCreated, where collection starts.
     */
    abstract val viewModel: BaseViewModel<S, A>

    abstract fun render(state: S)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the view's lifecycle, so collection ends with onDestroyView and starts again
        // with each new view.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops at onStop and restarts at onStart, when StateFlow redelivers the
            // current state, so render must be safe to repeat.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // StateFlow conflates: render can skip intermediate states and never gets two
                // equal states in a row.
                viewModel.state.collect { render(it) }
            }
        }
    }

    /** Shows the alert for error; for a server error, overrideAlertDialogCallBack runs instead when given. */
    fun handleFailure(error: ErrorEntity, overrideAlertDialogCallBack: (() -> Unit)? = null) =
        FragmentFailureAlertAction(error, this, overrideAlertDialogCallBack).invoke()
}

package com.valterel.kahunas.base.common.base

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A view model whose state S changes only through actions A: each dispatched action goes through
 * processAction, where the reducer makes the next state; subclasses start their side effects there.
 */
abstract class BaseViewModel<S, A>(
    initialState: S,
    private val reducer: (S, A) -> S,
) : ViewModel() {

    private val _state = MutableStateFlow(initialState)
    val state: StateFlow<S> = _state.asStateFlow()

    /** Safe to call from any thread. */
    fun dispatch(action: A) = processAction(action)

    /**
     * An override must call super, or the state never changes.
     */
    open fun processAction(action: A) {
        // update reruns the reducer if another thread changed the state meanwhile, so the reducer
        // must be pure. A state equal to the old one is not emitted.
        _state.update { reducer(it, action) }
    }
}

package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle

/**
 * Joins the detailed plan editor's view model and presenter, and hands the results other screens
 * leave on the back stack ("addCircuitToWorkout", "addTemplateToWorkout") to their callbacks.
 */
class EditDetailedPlanNewProvider(
    var viewModel: EditDetailedPlanNewViewModel?,
    var presenter: EditDetailedPlanNewPresenter?
) {
    val circuitInstructionsCallback = EditDetailedPlanNewProviderCircuitInstructionsCallback(this)
    val dragCallback = EditDetailedPlanNewProviderInitDragCallback(this)

    fun observeBackStackResults(savedStateHandle: SavedStateHandle, owner: LifecycleOwner) {
        // LiveData delivers a value already set once the owner is active. A result left before
        // this call still reaches its callback.
        savedStateHandle.getLiveData<String>("addCircuitToWorkout")
            .observe(owner, Observer(EditDetailedPlanNewProviderCheckBackstackCircuit(savedStateHandle, this)))
        savedStateHandle.getLiveData<String>("addTemplateToWorkout")
            .observe(owner, Observer(EditDetailedPlanNewProviderCheckBackstackTemplate(savedStateHandle, this)))
    }
}

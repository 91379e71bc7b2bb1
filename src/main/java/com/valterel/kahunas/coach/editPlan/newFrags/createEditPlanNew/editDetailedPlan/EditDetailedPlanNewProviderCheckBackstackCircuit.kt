/*
 * Acts as a callback that takes a JSON string, clears the stored "addCircuitToWorkout" entry,
 * parses the string into a Circuit and adds it to the plan's current workout day.
 */
package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import androidx.lifecycle.SavedStateHandle

import com.valterel.kahunas.supportingFiles.newModels.Circuit
import com.google.gson.Gson

internal class EditDetailedPlanNewProviderCheckBackstackCircuit(
    private val savedStateHandle: SavedStateHandle,
    private val provider: EditDetailedPlanNewProvider
): (String) -> Unit
{
    override fun invoke(result: String) {
        // The key is cleared before parsing, so it is gone even if Gson then throws on malformed
        // JSON.
        savedStateHandle.remove<Any>("addCircuitToWorkout")
        val circuit = Gson().fromJson(result, Circuit::class.java)
        // If the view model or its day index is null, index 0 is used, so the circuit goes to the
        // first day.
        EditDetailedPlanHelper.addCircuitInCurrentDay(
            provider.viewModel?.currentPlan?.value?.workout_plan?.workout_days?.get(
                provider.viewModel?.planCurrentDay ?: 0
            ), circuit
        )

    }
}

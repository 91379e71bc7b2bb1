package com.valterel.kahunas.workout.newFrags.exerciseActions.editExerciseInstructions

import com.valterel.kahunas.supportingFiles.newModels.CircuitDetail

/** Receives the instructions written for the circuit at position (an entry of the day's main workout). */
interface EditCircuitInstructionsCallback {
    /**
     * Either argument may be null.
     */
    fun onGotNewCircuitInstructions(circuitDetail: CircuitDetail?, position: Int?)
}

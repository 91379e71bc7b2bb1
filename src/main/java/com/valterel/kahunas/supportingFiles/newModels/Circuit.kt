package com.valterel.kahunas.supportingFiles.newModels

/** A circuit handed back by the add-circuit screen: its exercises, done as one entry, and their instructions. */
class Circuit {
    var list: ArrayList<WorkoutExercise>? = null
    var circuit_detail: CircuitDetail? = null
}

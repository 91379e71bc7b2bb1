package com.valterel.kahunas.supportingFiles.newModels

/** The "data" of the assigned-programs answer. */
data class KIOAssignedProgram(
    var assigned_program: ArrayList<AssignedProgram>? = null,
)

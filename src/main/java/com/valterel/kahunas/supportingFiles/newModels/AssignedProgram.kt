package com.valterel.kahunas.supportingFiles.newModels

/** A workout program assigned to a client; showProgress is screen state only (a row busy). */
data class AssignedProgram(
    var uuid: String? = null,
    var title: String? = null,
    var showProgress: Boolean? = null,
)

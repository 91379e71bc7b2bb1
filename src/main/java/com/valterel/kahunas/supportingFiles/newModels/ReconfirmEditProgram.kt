package com.valterel.kahunas.supportingFiles.newModels

/**
 * The "data" of the reconfirm-edit answer: child_coach_editing_others_plan is 1 when the plan is
 * another coach's, assigned_to is how many clients hold the plan.
 */
data class ReconfirmEditProgram(
    var child_coach_editing_others_plan: Int? = null,
    var assigned_to: Int? = null,
)

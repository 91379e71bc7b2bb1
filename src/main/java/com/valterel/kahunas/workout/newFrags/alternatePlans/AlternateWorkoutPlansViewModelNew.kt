/*
 * Holds a user and the assigned-program list; the delete listener reads rows from this list by
 * position and removes deleted programs from it in place.
 */
package com.valterel.kahunas.workout.newFrags.alternatePlans

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.newModels.AssignedProgram

class AlternateWorkoutPlansViewModelNew : ViewModel() {
    var currentUser: KIOUser? = null
    var plansListNew: ArrayList<AssignedProgram>? = null
}

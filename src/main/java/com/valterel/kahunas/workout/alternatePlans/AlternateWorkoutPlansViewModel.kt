package com.valterel.kahunas.workout.alternatePlans

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan

class AlternateWorkoutPlansViewModel : ViewModel() {
    var currentUser: KIOUser? = null

    /**
     * Held in the companion, so it outlives any one view model until emptyList sets it to null.
     */
    companion object {
        /** The client's workout plans, shared by the plan container and this list. */
        var plansList: ArrayList<KIOWorkoutPlan>? = null
    }
}

package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutPlanNew

/** The detailed (new API) workout plan being edited and the index of the day shown. */
class EditDetailedPlanNewViewModel : ViewModel() {
    val currentPlan = MutableLiveData<KIOWorkoutPlanNew?>()
    /**
     * Null until a day is chosen; otherwise an index into the plan's days.
     */
    var planCurrentDay: Int? = null
}

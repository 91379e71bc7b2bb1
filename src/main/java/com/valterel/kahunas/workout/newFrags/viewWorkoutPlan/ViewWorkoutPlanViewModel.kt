/*
 * Holds the plan screen's state across view recreation: plan and user identity, replace and
 * replicate ids, plan data as LiveData, and paging values.
 */
package com.valterel.kahunas.workout.newFrags.viewWorkoutPlan

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.newModels.AssignedProgram
import com.valterel.kahunas.supportingFiles.newModels.KIOSavedWorkoutPlans
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutPlanNew

class ViewWorkoutPlanViewModel : ViewModel() {
    var currentPlanUUID: String?=null
    var currentUser: KIOUser?=null
    var replaceUUID=false
    var newPlanUUID: String?=null
    var replicatedPlanUUID: String?=null
    var planType: Int?=null
    var savedWorkoutPlans: KIOSavedWorkoutPlans?=null
    var currentPlan: MutableLiveData<KIOWorkoutPlanNew?> = MutableLiveData()
    /**
     * Typed Any?, so observers must cast what they receive.
     */
    var replicatedPlan: MutableLiveData<Any?> = MutableLiveData()
    var plansListNew: ArrayList<AssignedProgram>?=null
    /**
     * Paging starts on page 1 for both values, with 12 items per page.
     */
    var currentPage: Int?=1
    var nextPage: Int?=1
    var itemsPerPage: Int = 12
    var isWorkoutCalendarEvent: Boolean?=false
}

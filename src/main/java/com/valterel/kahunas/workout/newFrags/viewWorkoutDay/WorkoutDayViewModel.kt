package com.valterel.kahunas.workout.newFrags.viewWorkoutDay

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutPlanNew

/** The plan whose days the day pages of the workout plan screen show (one per activity, from Koin). */
class WorkoutDayViewModel : ViewModel() {
    /**
     * Null when no plan is set, and each day page then draws an empty day.
     */
    val currentPlan = MutableLiveData<KIOWorkoutPlanNew?>()
}

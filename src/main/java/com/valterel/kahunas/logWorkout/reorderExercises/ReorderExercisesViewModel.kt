/*
 * Holds the exercises of the workout being reordered, parsed with Gson from its JSON; loading also
 * stores that raw JSON through DataManager under "LogWorkout.currentWorkout".
 */
package com.valterel.kahunas.logWorkout.reorderExercises

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOExercise
import com.valterel.kahunas.supportingFiles.model.KIOWorkout
import com.google.gson.Gson
import java.util.ArrayList

class ReorderExercisesViewModel : ViewModel() {
    /**
     * Stays null until setCurrentWorkoutFromJson runs.
     */
    var exercisesList: ArrayList<KIOExercise>? = null

    fun setCurrentWorkoutFromJson(json: String) {
        val workout: KIOWorkout = Gson().fromJson(json, KIOWorkout::class.java)
        exercisesList = workout.exercises_list
        DataManager.shared.saveString(json, "LogWorkout.currentWorkout")
    }
}

/*
 * Carries the exercise chosen for the details screen and the current user; both start null.
 */
package com.valterel.kahunas.workout.workoutLogHistory.exerciseDetails

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.newModels.KIOExercise

class ExerciseDetailsNewViewModel : ViewModel() {
    var selectedExercide: KIOExercise? = null
    var currentUser: KIOUser? = null
}

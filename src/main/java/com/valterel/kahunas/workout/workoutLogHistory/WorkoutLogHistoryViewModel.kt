/*
 * Holds only the user for the workout log history screens; starts null.
 */
package com.valterel.kahunas.workout.workoutLogHistory

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser

class WorkoutLogHistoryViewModel : ViewModel() {
    var currentUser: KIOUser? = null
}

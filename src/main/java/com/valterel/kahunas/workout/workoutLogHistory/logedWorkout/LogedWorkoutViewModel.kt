package com.valterel.kahunas.workout.workoutLogHistory.logedWorkout

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutLog
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutLogHistory

/**
 * As a ViewModel, the selection and the fetched log outlive a configuration change of the screen.
 */
class LogedWorkoutViewModel : ViewModel() {
    /** The logbook entry opened; its logid and user_uuid fetch the log. */
    var selectedWorkout: KIOWorkoutLogHistory? = null
    var workout: KIOWorkoutLog? = null
    /** Opened from the main calendar: back pops instead of closing the screen's activity. */
    var isCheckingLoggedWorkoutFromMainCalendar: Boolean? = null
}

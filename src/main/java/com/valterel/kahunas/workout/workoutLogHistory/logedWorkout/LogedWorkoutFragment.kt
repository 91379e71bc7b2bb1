/*
 * Builds this screen's view model when the view is created. It decodes the workoutLog argument
 * with Gson into the selected log entry and reads the main-calendar flag, then hands both to the
 * provider.
 */
package com.valterel.kahunas.workout.workoutLogHistory.logedWorkout

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.databinding.FragmentLogedWorkoutBinding
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutLogHistory
import com.google.gson.Gson

/** One logged workout ("workoutLog": a logbook entry as JSON): view it, edit it or delete it. */
class LogedWorkoutFragment : BaseFragment<FragmentLogedWorkoutBinding>(FragmentLogedWorkoutBinding::inflate) {

    var viewModel: LogedWorkoutViewModel? = null
    var provider: LogedWorkoutProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[LogedWorkoutViewModel::class.java].also {
            // Gson returns null for a null string, so a missing argument leaves selectedWorkout
            // null.
            it.selectedWorkout = Gson().fromJson(arguments?.getString("workoutLog"), KIOWorkoutLogHistory::class.java)
            it.isCheckingLoggedWorkoutFromMainCalendar =
                arguments?.getBoolean(KahunasConstants.MAIN_CALENDAR_LOGGED_WORKOUT, false) ?: false
        }
        // Built after the view model is filled, so the provider receives it complete.
        provider = LogedWorkoutProvider(this, viewModel)
    }
}

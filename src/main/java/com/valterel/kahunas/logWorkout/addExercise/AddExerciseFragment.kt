package com.valterel.kahunas.logWorkout.addExercise

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentAddExerciseBinding
import com.valterel.kahunas.videoLib.VideoLibViewModel

/**
 * Picks an exercise from the video library for the workout being logged. Arguments: "action"
 * ("RESULT_FROM_SWAP_EXERCISE" for a swap), "topPosition", "position", "destination".
 */
class AddExerciseFragment : BaseFragment<FragmentAddExerciseBinding>(FragmentAddExerciseBinding::inflate) {

    var provider: AddExerciseProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, the view model outlives a new view but not the fragment; the
        // provider is rebuilt with each view.
        provider = AddExerciseProvider(this, ViewModelProvider(this)[VideoLibViewModel::class.java])
    }
}

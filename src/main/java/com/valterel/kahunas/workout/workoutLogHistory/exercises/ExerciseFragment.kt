/*
 * Sets up the exercise library once its view exists. It gets the fragment-scoped view model,
 * copies the user and the header and item-click arguments into it, then builds the provider from
 * both. setUser may come before or after that: the user is kept in the fragment and copied into
 * the view model whenever one exists.
 */
package com.valterel.kahunas.workout.workoutLogHistory.exercises

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.databinding.FragmentExerciseBinding
import com.valterel.kahunas.supportingFiles.model.KIOUser

/**
 * The exercise library: the logbook's exercises tab, or the exercisefragment destination with
 * "showheader", "disabelitemclick" and "showdropdown".
 */
class ExerciseFragment : BaseFragment<FragmentExerciseBinding>(FragmentExerciseBinding::inflate) {

    /** Told when a tag search finds something to show, or nothing. */
    interface VisibilityCallback {
        fun showFragment()
        fun hideFragment()
    }

    var viewModel: ExerciseViewModel? = null
    var provider: ExerciseProvider? = null
    var visibilityCallback: VisibilityCallback? = null
    private var user: KIOUser? = null

    fun setUser(user: KIOUser) {
        this.user = user
        viewModel?.currentUser = user
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[ExerciseViewModel::class.java].also { vm ->
            vm.currentUser = user
            vm.showHeader = arguments?.getBoolean(KahunasConstants.SHOW_HEADER, false)
            // A missing argument bundle leaves item clicks enabled (false), whereas showHeader
            // becomes null.
            vm.disbaleItemClick = arguments?.getBoolean(KahunasConstants.DisabelItemClick, false) ?: false
        }
        provider = ExerciseProvider(this, viewModel)
    }
}

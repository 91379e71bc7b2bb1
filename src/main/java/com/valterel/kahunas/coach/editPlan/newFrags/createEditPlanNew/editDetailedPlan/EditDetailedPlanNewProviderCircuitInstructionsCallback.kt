/*
 * Takes edited circuit instructions for one workout entry of the current day and writes them into
 * every exercise of that entry. It then logs the update and looks up the current day's page in the
 * pager.
 */
package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import android.util.Log

import com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan.workoutDay.EditWorkoutDayFragmentNew
import com.valterel.kahunas.supportingFiles.newModels.CircuitDetail
import com.valterel.kahunas.workout.newFrags.exerciseActions.editExerciseInstructions.EditCircuitInstructionsCallback

class EditDetailedPlanNewProviderCircuitInstructionsCallback(
    private val provider: EditDetailedPlanNewProvider
) : EditCircuitInstructionsCallback {

    override fun onGotNewCircuitInstructions(circuitDetail: CircuitDetail?, position: Int?) {
        // A null position skips the update. Otherwise the day index selects the workout day,
        // position selects the entry in its workout list, and each exercise in that entry gets the
        // same circuitDetail, which may be null. The day is read through the presenter's plan, not
        // the view model's.
        position?.let {
            provider.let { pv ->
                pv.viewModel?.planCurrentDay?.let { dayNum ->
                    pv.presenter?.currentPlan?.workout_plan?.workout_days?.get(dayNum)?.exercise_list?.workout
                        ?.get(it)?.list?.forEach { ex -> ex?.circuit_detail = circuitDetail }
                }
            }
        }

        Log.w("editcircuit", "update day adapter: Position - $position")
        Log.w("editcircuit", "update day adapter: Details - $circuitDetail")
        // The safe cast gives null for any other adapter type, so the lookup below then yields
        // null.
        val pagerAdapter = provider.presenter?.viewPager?.adapter as? EditDetailedPlanNewPresenter.PagerAdapter
        var dayFragment: EditWorkoutDayFragmentNew? = null
        position?.let {
            // The page is looked up by the current day index; position only decides whether the
            // lookup runs.
            val fragment = provider.viewModel?.planCurrentDay?.let { currentDay ->
                pagerAdapter?.getFragment(
                    currentDay
                )
            }
            // The page is only kept when it is a day fragment; any other page leaves dayFragment null.
            if(fragment is EditWorkoutDayFragmentNew){
                dayFragment = fragment
            }
        }

    }
}

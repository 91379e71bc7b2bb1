/*
 * Takes a JSON string for the current day after a drag and swaps that day's data and page in
 * place. It then rebuilds the pager and scrolls back to the same day.
 */
package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan.workoutDay.EditWorkoutDayFragmentNew
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.clientFragment.FragmentDragCallback
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay

class EditDetailedPlanNewProviderInitDragCallback(
    private val provider: EditDetailedPlanNewProvider
) : FragmentDragCallback {
    override fun onGotDragData(currentDay: String?) {
        // A null string does nothing, and the plan and pager stay unchanged.
        if (currentDay != null) {
            provider.let {
                // Uses Extensions.gsonWithNumberPolicy rather than a plain Gson instance.
                val workoutDay = Extensions.gsonWithNumberPolicy.fromJson(currentDay, WorkoutDay::class.java)
                // Replace the current day with the dragged data and rebuild the pager
                it.viewModel?.planCurrentDay?.let { dayIndex ->
                    it.viewModel?.currentPlan?.value?.workout_plan?.workout_days?.set(dayIndex, workoutDay)
                    // The page at the same index is replaced so that page order keeps matching the
                    // order of workout_days.
                    it.presenter?.fragments?.set(
                        dayIndex,
                        EditWorkoutDayFragmentNew(workoutDay)
                    )
                    it.presenter?.initViewPager()
                    // The scroll is posted so that it runs on a later main-thread pass, after
                    // initViewPager has rebuilt the pager.
                    it.presenter?.viewPager?.post {
                        it.presenter?.viewPager?.setCurrentItem(dayIndex, true)
                    }
                }
            }
        }
    }
}

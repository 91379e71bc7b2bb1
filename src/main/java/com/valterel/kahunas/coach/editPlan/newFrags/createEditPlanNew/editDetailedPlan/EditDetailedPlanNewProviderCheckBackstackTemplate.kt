/*
 * Acts as a callback that takes a JSON string for a workout day template. It adds the parsed day
 * to the view model's current plan and appends a matching day page to the presenter's fragment
 * list and pager.
 */
package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import androidx.lifecycle.SavedStateHandle

import com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan.workoutDay.EditWorkoutDayFragmentNew
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.google.gson.Gson

internal class EditDetailedPlanNewProviderCheckBackstackTemplate(
    private val savedStateHandle: SavedStateHandle,
    private val provider: EditDetailedPlanNewProvider
): (String) -> Unit
{
    override fun invoke(result: String) {
        // The key is removed before parsing, so the entry is cleared even when the JSON fails to
        // parse.
        savedStateHandle.remove<Any>("addTemplateToWorkout")
        val workoutDay = Gson().fromJson(result, WorkoutDay::class.java)
        EditDetailedPlanHelper.addTemplateToWorkoutPlan(
            provider.viewModel?.currentPlan?.value,
            workoutDay
        )

        val dayFragment = EditWorkoutDayFragmentNew(workoutDay)
        // The fragment list is always updated, but the adapter only gets the page when it is the
        // presenter's PagerAdapter.
        provider.presenter?.fragments?.add(dayFragment)
        val pagerAdapter = provider.presenter?.viewPager?.adapter
        if (pagerAdapter is EditDetailedPlanNewPresenter.PagerAdapter) {
            pagerAdapter.addSingleFragment(dayFragment)
        }
    }
}

/*
 * Confirms and deletes one assigned program when its swipe button is tapped. The click finds the
 * program by position in the view model's list and asks for confirmation. It then marks the
 * program as in progress and redraws before calling the server. On success the program leaves the
 * list, and the list is stored on KIOUser. On failure the progress mark is cleared and the
 * server's message is shown. Every change reaches the screen through refresh, which hands the
 * whole list to the adapter again.
 */
package com.valterel.kahunas.workout.newFrags.alternatePlans

import android.content.Context
import android.content.DialogInterface
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.SwipeHelper

/**
 * The delete button of the program at [pos]: after a confirmation the program is deleted on the
 * server, its row showing progress meanwhile, and then leaves the list.
 */
class DeletePlanClickListener(
    private val context: Context,
    private val provider: AlternateWorkoutPlansProviderNew,
    private val pos: Int,
) : SwipeHelper.UnderlayButtonClickListener {

    override fun onClick() {
        // A missing list or a position past its end returns null here, so the tap is ignored.
        val plan = provider.viewmodel?.plansListNew?.getOrNull(pos) ?: return
        // Without a uuid there is nothing to send to the server, so no dialog is shown.
        val uuid = plan.uuid ?: return
        context.getActivity()?.showAlert(
            "Delete this workout Program?",
            "Once deleted, you will not be able to recover this plan",
            "Delete", DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                // Marked before the request and redrawn, so the row shows progress while the call
                // runs.
                plan.showProgress = true
                refresh()
                ApiClient.dellWorkoutPlan(uuid, object : ApiHelper.ApiRequestCallback {
                    override fun onResponse(response: ApiResponse?) {
                        // Removes the captured program rather than the entry at pos, so if
                        // positions shifted while the request ran, the right program still goes.
                        provider.viewmodel?.plansListNew?.remove(plan)
                        // The edited list is stored on KIOUser, so code that reads that field sees
                        // the deletion.
                        KIOUser.workout_plans_New = provider.viewmodel?.plansListNew
                        refresh()
                    }

                    override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                        // The program stays in the list; only its progress mark is undone before
                        // the message.
                        plan.showProgress = false
                        refresh()
                        context.getActivity()?.showFailureMessage(message)
                    }
                })
            },
            null, null,
            "Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
        )
    }

    /**
     * Does nothing when the recycler view is absent or its adapter is of another type.
     */
    private fun refresh() {
        (provider.presenter?.recyclerView?.adapter as? AlternateWorkoutPlansProviderNew.AlternateWorkoutPlansAdapter)
            ?.updateList(provider.viewmodel?.plansListNew)
    }
}

/*
 * Chooses where back navigation leads from the workout-logging flow, based on the current user's
 * role and the shared LogWorkoutFragmentNew.isLoggedWorkout flag. handleBackNavigation picks a
 * route, and private helpers act on the hosting activity's top navigation controller or start a
 * new activity, printing and swallowing any exception so a failed step leaves the screen
 * unchanged.
 */
package com.valterel.kahunas.workout

import android.content.Context
import android.content.Intent

import com.valterel.kahunas.R
import com.valterel.kahunas.extensions.isActivityInBackStack
import com.valterel.kahunas.lobby.ClientHomeActivity
import com.valterel.kahunas.logWorkout.LogWorkoutViewModel
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.activity
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutFragmentNew

object LogWorkoutNavigationHelper {

    fun handleBackNavigation(context: Context?) {
        context?.apply {
            val shouldGiveVisitedClientUser = DataManager.shared.shouldGiveVisitedClientUser()
            val user = DataManager.shared.currentUser

            // Clients, and coaches viewing as a client, go to the client home; coaches on a logged
            // workout pop back to that fragment; anyone else pops one destination.
            if (shouldGiveVisitedClientUser || (user?.isClient() == true)) {
                navigateToActivity(this, ClientHomeActivity::class.java, false)
            } else if (user?.isCoach() == true && LogWorkoutFragmentNew.isLoggedWorkout) {
                popBackStack(this, R.id.logedWorkoutFragment)
            } else {
                popBackStack(this)
            }
        }
    }

    private fun popBackStack(context: Context, id: Int? = null) {
        try {
            if (id != null) {
                // Passing false keeps the target destination on the stack, so the user lands on it
                // rather than below it.
                context.activity?.topNavController()?.popBackStack(id, false)
            } else {
                context.activity?.topNavController()?.popBackStack()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun navigateToActivity(
        context: Context,
        activityClass: Class<*>,
        shouldClearCache: Boolean,
    ) {
        try {
            if (context.isActivityInBackStack(activityClass)) {
                if (!LogWorkoutFragmentNew.isLoggedWorkout) {
                    // When the home activity is already underneath, finishing this one returns to
                    // it; for a logged workout the code instead walks up the navigation graph four
                    // levels.
                    context.activity?.finish()
                } else {
                    // Step back up through the logged-workout navigation stack
                    context.activity?.topNavController()?.navigateUp()
                    context.activity?.topNavController()?.navigateUp()
                    context.activity?.topNavController()?.navigateUp()
                    context.activity?.topNavController()?.navigateUp()
                }
            } else {
                if (shouldClearCache) {
                    LogWorkoutViewModel.clearScreenCache()
                    DataManager.shared.stopViewAsClient()
                }
                context.startActivity(Intent(context, activityClass))
                // finishAffinity closes this activity and those below it in the task with the same
                // affinity, so back from the new activity does not return here.
                context.activity?.finishAffinity()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/*
 * Holds the workout plan and workout being logged as LiveData and mirrors both as JSON in
 * DataManager, so a log in progress can be reloaded later. The JSON setters parse, publish and
 * store the raw string. saveData writes the current values plus today's date, and fetchData reads
 * the stored strings back through the same setters. The companion decides how a log is opened. If
 * a saved workout exists, startWorkout shows a three-choice alert: continue with no arguments,
 * cancel, or clear the saved state and timers before opening the new workout. Otherwise
 * openWorkoutLog builds the argument bundle and navigates on the activity's top NavController.
 */
package com.valterel.kahunas.logWorkout

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOWorkout
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import org.joda.time.DateTime

class LogWorkoutViewModel : ViewModel() {
    var currentPlan = MutableLiveData<KIOWorkoutPlan?>()
    var currentWorkout = MutableLiveData<KIOWorkout?>()
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val simpleTimeFormat = SimpleDateFormat("HH:mm")
    /**
     * Both strings are fixed when the ViewModel is created, in the default time zone, e.g. date
     * and time as yyyy-MM-dd HH:mm:ss and time as HH:mm.
     */
    var selectedDate: String = simpleDateFormat.format(Date())
    var selectedTime: String = simpleTimeFormat.format(Date().time)

    fun setCurrentPlanFromJson(json: String) {
        val plan = Gson().fromJson(json, KIOWorkoutPlan::class.java)
        currentPlan.value = plan
        DataManager.shared.saveString(json, currentPlanKey)
    }

    fun setCurrentWorkoutFromJson(json: String) {
        val workout = Gson().fromJson(json, KIOWorkout::class.java)
        // Default sets are applied only to the parsed object; the stored string is the input JSON,
        // so a reload applies the defaults again.
        workout.setDefaultSets()
        currentWorkout.value = workout
        DataManager.shared.saveString(json, currentWorkoutKey)
    }

    fun saveData() {
        DataManager.shared.saveString(Gson().toJson(currentPlan.value), currentPlanKey)
        DataManager.shared.saveString(Gson().toJson(currentWorkout.value), currentWorkoutKey)
        // Stores the save day as, for example, "5 Mar"; startWorkout shows it in its alert.
        DataManager.shared.saveString(DateTime().toString("d MMM"), currentWorkoutDateKey)
    }

    fun fetchData() {
        val savedPlan = DataManager.shared.getSavedString(currentPlanKey)
        // Loading through the setter also writes the same string back under its key.
        if (savedPlan != null) setCurrentPlanFromJson(savedPlan)
        val savedWorkout = DataManager.shared.getSavedString(currentWorkoutKey)
        if (savedWorkout != null) setCurrentWorkoutFromJson(savedWorkout)
    }

    companion object {
        const val currentPlanKey = "LogWorkout.currentPlan"
        const val currentWorkoutKey = "LogWorkout.currentWorkout"
        const val currentWorkoutDateKey = "LogWorkout.currentWorkout.date"

        fun clearScreenCache() {
            DataManager.shared.deleteSavedString(currentPlanKey)
            DataManager.shared.deleteSavedString(currentWorkoutKey)
            DataManager.shared.deleteSavedString(currentWorkoutDateKey)
        }

        fun startWorkout(
            workout: KIOWorkout?,
            plan: KIOWorkoutPlan?,
            activity: AppCompatActivity?
        ) {
            val currentWorkoutInProgress =
                DataManager.shared.getSavedString(currentWorkoutKey)
            // An empty stored string counts the same as none, so the new workout opens directly.
            if (!currentWorkoutInProgress.isNullOrEmpty()) {
                val savedWorkoutDate =
                    DataManager.shared.getSavedString(currentWorkoutDateKey)
                val lastSavedDate =
                    if (savedWorkoutDate != null) " $savedWorkoutDate" else ""
                // With a null activity neither the alert nor any navigation happens.
                if (activity != null) {
                    with(Extensions) {
                        activity.showAlert(
                            null,
                            "You have a workout in progress (saved on $lastSavedDate).\n\nDo you want to cancel it and start new one instead?",
                            "Continue",
                            { dialog: DialogInterface, _: Int ->
                                openWorkoutLog(null, null, activity)
                                dialog.dismiss()
                            },
                            "Cancel",
                            { dialog: DialogInterface, _: Int -> dialog.dismiss() },
                            "Start new workout",
                            { dialog: DialogInterface, _: Int ->
                                StopwatchService.resetTimers = true
                                DataManager.shared.clearLogWorkoutTimerValue()
                                clearScreenCache()
                                openWorkoutLog(workout, plan, activity)
                                dialog.dismiss()
                            }
                        )
                    }
                }
            } else {
                openWorkoutLog(workout, plan, activity)
            }
        }

        private fun openWorkoutLog(
            workout: KIOWorkout?,
            plan: KIOWorkoutPlan?,
            activity: AppCompatActivity?
        ) {
            val args = Bundle()
            // With no plan nothing is added, even when a workout was given.
            if (plan != null) {
                args.putString("workoutPlan", Gson().toJson(plan))
                if (workout == null) {
                    // A plan without a workout gets an empty workout with an empty list, titled
                    // after the plan.
                    val emptyWorkout = KIOWorkout(ArrayList(), plan.title)
                    args.putString("workoutDay", Gson().toJson(emptyWorkout))
                } else {
                    args.putString("workoutDay", Gson().toJson(workout))
                }
            }
            if (activity != null) {
                with(Extensions) {
                    val navController =
                        activity.topNavController()
                    // If there is no top NavController, the call ends without navigating.
                    if (navController != null) {
                        navController.navigateTo(R.id.logWorkoutFragment, args)
                    }
                }
            }
        }
    }
}

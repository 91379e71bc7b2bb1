/*
 * Hosts workout logging. On the first view creation it reads JSON and flag arguments into a
 * LogWorkoutViewModelNew and prepares that model's logged data, then hands the view model to a
 * LogWorkoutProviderNew. Resume registers the stopwatch and countdown receivers and removes the
 * local notification; pause saves data, creates the notification and unregisters both receivers.
 * When a ReorderExercisesFragmentNew attaches, its drag callback replaces the current day with the
 * reordered one.
 */
package com.valterel.kahunas.workout.newFrags.logworkout

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentLogWorkoutNewBinding
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.clientFragment.FragmentDragCallback
import com.valterel.kahunas.supportingFiles.logWorkoutNew.LogDataHelper
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutPlanNoDays
import com.valterel.kahunas.workout.newFrags.exerciseActions.reorderExercises.ReorderExercisesFragmentNew

class LogWorkoutFragmentNew :
    BaseFragment<FragmentLogWorkoutNewBinding>(FragmentLogWorkoutNewBinding::inflate) {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance; onViewCreated sets it to true
         * only when a "loggedWorkout" argument is present.
         */
        var isLoggedWorkout = false
    }

    /**
     * Both stay null until onViewCreated, so every use elsewhere goes through safe calls.
     */
    var viewModel: LogWorkoutViewModelNew? = null
    var provider: LogWorkoutProviderNew? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Add a FragmentOnAttachListener to know when a Fragment is attached
        parentFragmentManager.addFragmentOnAttachListener { fm, fragment ->
            // Check if the attached fragment is ReorderExercisesFragmentNew
            if (fragment is ReorderExercisesFragmentNew) {
                // Set the FragmentDragCallback on the ReorderExercisesFragmentNew
                fragment.setFragmentDragCallback(object : FragmentDragCallback {
                    // Rebuilds the current day from the reordered JSON: parse, map logged data,
                    // clear the logged lists, prepare the simple list and then the full list, and
                    // finally push the day to the presenter with false; a null payload changes
                    // nothing.
                    override fun onGotDragData(currentDay: String?) {
                        if (currentDay == null) return
                        val day: WorkoutDay = Extensions.gsonWithNumberPolicy.fromJson(currentDay, WorkoutDay::class.java)
                        LogDataHelper.mapWorkoutDayLoggedData(day)
                        viewModel?.currentWorkoutDay = day
                        viewModel?.currentWorkoutDay?.exercise_list?.clearAllLoggedLists()
                        viewModel?.currentWorkoutDay?.exercise_list?.prepareLoggedExerciseListSimple()
                        viewModel?.currentWorkoutDay?.exercise_list?.prepareLoggedExerciseList()
                        provider?.presenter?.setAllWorkoutData(viewModel?.currentWorkoutDay, false)
                    }
                })
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(LogWorkoutViewModelNew::class.java)

        // A ViewModel kept across recreation still holds its plan or day, so arguments are parsed
        // and data prepared only when both are null.
        if (viewModel?.currentWorkoutPlan == null && viewModel?.currentWorkoutDay == null) {

            arguments?.getString("loggedWorkout")?.let{
                viewModel?.currentWorkoutDay = Extensions.gsonWithNumberPolicy.fromJson(it, WorkoutDay::class.java)
                Extensions.logLargeString(it, it)
                isLoggedWorkout = true
            } ?: run {
                isLoggedWorkout = false
            }

            arguments?.let { arg ->
                arg.getString("currentWorkoutPlan")?.let { jsonString ->
                    viewModel?.currentWorkoutPlan = Extensions.gsonWithNumberPolicy.fromJson(jsonString, WorkoutPlanNoDays::class.java)
                }
            }
            // Runs after the "loggedWorkout" parse, so a "currentWorkoutDay" argument replaces
            // that day while isLoggedWorkout stays true.
            arguments?.let { arg ->
                arg.getString("currentWorkoutDay")?.let { jsonString ->
                    viewModel?.currentWorkoutDay = Extensions.gsonWithNumberPolicy.fromJson(jsonString, WorkoutDay::class.java)
                }
            }
            arguments?.let { arg ->
                val isLoggingSimplePlan = arg.getBoolean("logsimplepplan")
                viewModel?.loggingEmptySimplePlan = isLoggingSimplePlan
            }
            arguments?.let { arg ->
                val totalDaysSize = arg.getInt("totalDaysSize")
                viewModel?.totalDaysSize = totalDaysSize
            }
            arguments?.let { arg ->
                val dayPosition = arg.getInt("dayPosition")
                viewModel?.dayPosition = dayPosition
            }

            // Three cases: resuming from a notification only clears and maps; a new log also adds
            // default sets; an already logged workout is converted in place instead.
            if (arguments?.getBoolean("resumingFromNotification") == true) {
                viewModel?.resumingFromNotification = true
                viewModel?.clearLoggedAndMapWorkoutData()
            }else{
                    if(!isLoggedWorkout){
                        viewModel?.clearLoggedAndMapWorkoutData()
                        viewModel?.addDefaultSets()
                    }else{
                        viewModel?.convertDataInModel()
                    }
            }

            // Data is fetched only when neither a plan nor a day arrived through the arguments.
            if (viewModel?.currentWorkoutPlan == null && viewModel?.currentWorkoutDay == null) {
                viewModel?.fetchData()
            }

            viewModel?.setDataEndTime()
        }


        // The callback is bound to viewLifecycleOwner, so it goes away with the view.
        registerBackPressed()
        // Created after the view model is assigned so the provider receives a non-null instance.
        provider = LogWorkoutProviderNew(this, viewModel)

    }

    override fun onResume() {
        super.onResume()
        provider?.registerStopwatchBroadcastReceiver()
        provider?.registerCountdownBroadcastReceiver()
        provider?.checkIfRestTimerIsCompleted()
        provider?.removeLocalNotification()
    }

    override fun onPause() {
        super.onPause()
        // Data is saved before the notification is created and the receivers are unregistered.
        viewModel?.saveData()
        provider?.initLocalNotification()
        provider?.unRegisterStopwatchBroadcastReceiver()
        provider?.unRegisterCountdownBroadcastReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        provider?.removeLocalNotification()
    }

    private fun registerBackPressed() {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back press clicks the presenter's back button, so it runs the same handler
                    // as the on-screen button.
                    provider?.presenter?.backBtn?.performClick()
                }
            })
    }

}

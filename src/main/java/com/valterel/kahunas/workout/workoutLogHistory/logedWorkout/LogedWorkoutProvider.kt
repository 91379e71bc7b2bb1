/*
 * Runs the screen for one logged workout. On construction it builds a presenter over the fragment,
 * wires the back, edit and delete actions, then fetches the log from the server. A successful
 * fetch stores the parsed KIOWorkoutLog on the view model, and setWorkoutData fills the title,
 * difficulty, duration, notes and three exercise lists, while getVolumeCoroutine runs on the IO
 * dispatcher. Loading and deleting both need logid and user_uuid on the view model's
 * selectedWorkout, and do nothing silently without them. Edit passes the log as JSON to the
 * logging screen; delete asks for confirmation, calls the API and goes back on success.
 */
package com.valterel.kahunas.workout.workoutLogHistory.logedWorkout

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.getHoursAndMins
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.newModels.KIOExerciseType
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutLog
import com.valterel.kahunas.supportingFiles.newModels.Workout
import com.valterel.kahunas.supportingFiles.newModels.WorkoutExercise
import com.google.gson.Gson
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LogedWorkoutProvider(var controller: LogedWorkoutFragment, var viewModel: LogedWorkoutViewModel?) {

    internal var presenter: LogedWorkoutPresenter? = null
    /**
     * The presenter is created first because initTargets attaches listeners to its views. loadData
     * runs last, so its callbacks find the presenter and the listeners already in place.
     */
    init {
        presenter = LogedWorkoutPresenter(controller)
        initTargets()
        loadData()
    }

    private fun initTargets(){

        presenter?.headerBackBtn?.setOnClickListener {
            handleBackNavigation()
        }

        try {
            // The same handler backs both the header button and the system back action, so the two
            // always behave alike. The callback goes with the fragment's view.
            controller.activity?.onBackPressedDispatcher?.addCallback(controller.viewLifecycleOwner, onBackPressed = {
                handleBackNavigation()
            })
        }catch (e: Exception){
            // viewLifecycleOwner throws if the fragment's view does not exist yet. That failure is
            // only printed, which leaves the header button as the way back.
            e.printStackTrace()
        }

        presenter?.editButton?.setOnClickListener {
            presenter?.showAttachmentsMenu {
                // The menu reports 1 for edit and 2 for delete; any other value does nothing.
                when (it) {
                    1 -> {
                        editLogedWorkout()
                    }
                    2 -> {
                        dellLogedWorkout()
                    }
                }
            }
        }
        // The title from selectedWorkout shows before the fetch finishes; setWorkoutData later
        // replaces it with the fetched workout_name when that is present.
        viewModel?.selectedWorkout?.workout_name?.let {
            presenter?.setTitile(it)
        }
    }

    internal fun dellLogedWorkout(){
        controller.activity?.let{
            // Delete sits on the negative button and Cancel on the positive one. Only Delete
            // starts the removal, and both buttons dismiss the dialog.
            it.showAlert("Are you sure you want to delete this logged workout?", negativeButtonTitle = "Delete", negativeButtonClick = { dialog, _ ->
                removeWorkoutLog()
                dialog.dismiss()
            }, positiveButtonTitle = "Cancel", positiveButtonClick = { dialog, _ ->
                dialog.dismiss()
            })
        }
    }

    private fun removeWorkoutLog(){
        // If either id is missing, the method returns without a request or any message to the
        // user.
        val logId = viewModel?.selectedWorkout?.logid ?: return
        val userId = viewModel?.selectedWorkout?.user_uuid ?: return

        ApiClient.removeWorkoutLog(userId, logId, object : ApiHelper.ApiRequestCallback{
            override fun onResponse(response: ApiResponse?) {
                println("RESPONS_OF_REMOVE_WORKOUT_LOG $response")
                // ComponentActivity.onBackPressed goes through the dispatcher, so the callback
                // from initTargets (if it was registered) leaves the screen through
                // handleBackNavigation.
                controller.activity?.onBackPressed()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                println("ERROR_OF_REMOVE_WORKOUT_LOG $message")
                controller.activity?.let {
                    it.showFailureMessage(message)
                }
            }

        })
    }

    internal fun editLogedWorkout(){
        val bundle = Bundle()

        println("WORKOUy_LOG_TO_EDIT ${viewModel?.selectedWorkout} || ${viewModel?.workout}")
        // The log is stored as a JSON String under "loggedWorkout". If the fetch has not finished,
        // workout is still null and Gson writes the text "null".
        bundle.putSerializable("loggedWorkout", Gson().toJson(viewModel?.workout))

        val activity = controller.context?.getActivity()
        // Navigation uses the activity's top-level nav controller, not the fragment's own, and
        // nothing happens when no activity is found.
        if (activity != null) activity.topNavController()?.navigateTo(R.id.logWorkoutFragmentNew, bundle)
    }

    fun loadData(){

        println("USER_UUID ${viewModel?.selectedWorkout?.user_uuid} ||  LOG_WORKOUT_UUID ${viewModel?.selectedWorkout?.logid}")


        val logId = viewModel?.selectedWorkout?.logid ?: return
        val userId = viewModel?.selectedWorkout?.user_uuid ?: return

        ApiClient.getWorkoutLog(userId, logId, object : ApiHelper.ApiRequestCallback{
            override fun onResponse(response: ApiResponse?) {
                val workoutLog = Gson().fromJson(response?.data, KIOWorkoutLog::class.java)
                println("RESPONS_WORKOUT_LOG $workoutLog")
                // The parsed log is stored on the view model before it is drawn, because getDuration
                // and editLogedWorkout read it from there.
                viewModel?.workout = workoutLog
                setWorkoutData(viewModel?.workout)
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                println("ERROR_OF_HISTORY $message")
                controller.activity?.let {
                    it.showFailureMessage(message)
                }
            }
        })
    }

    private fun getVolume(warmupExercises: List<Workout>?, workoutExercises: List<Workout>?, cooldownExercises: List<Workout>?) {
        // The volume work runs on the IO dispatcher in the fragment's scope, so it is cancelled
        // when the fragment is destroyed.
        controller.lifecycleScope.launch(Dispatchers.IO) {
            getVolumeCoroutine(warmupExercises, workoutExercises, cooldownExercises, this@LogedWorkoutProvider)
        }
    }

    private fun getDuration(): String {
        println("GET_TIME ${viewModel?.workout?.total_time}")
        // total_time is turned into a Long. Only the third element of getHoursAndMins is shown,
        // and only when exactly three come back; a null time or any other size gives "0 m".
        val time = viewModel?.workout?.total_time?.toLong()
        time?.let{
            val hoursAndMins = it.getHoursAndMins(it)
            if (hoursAndMins.size == 3) return hoursAndMins[2]
        }
        return "0 m"
    }

    /**
     * Whole minutes, rounded up only when more than 30 seconds are left. For example, 150000 ms is
     * 150 s, which is 2 min with 30 s left, so the result is 2; 151000 ms leaves 31 s, so the
     * result is 3.
     */
    fun getRoundedMins(millis: Long): Long {
        val seconds = millis / 1000L // Convert milliseconds to seconds
        val minutes = seconds / 60L // Convert seconds to minutes

        // Check if there are remaining seconds and round up if needed
        val remainingSeconds = seconds % 60L
        return if (remainingSeconds > 30L) {
            minutes + 1L // Round up if there are more than 30 seconds remaining
        } else {
            minutes // Round down otherwise
        }
    }

    /**
     * The header fields come from viewModel.workout and the exercise lists from the argument.
     * loadData passes the same object, so the two agree.
     */
    fun setWorkoutData(currentWorkoutDay: KIOWorkoutLog?) {
        viewModel?.workout?.workout_name?.let { presenter?.setTitile(it) }
        viewModel?.workout?.difficulty_level?.toInt()?.let { presenter?.setDifficulty(it) }

        presenter?.setTime(getDuration())

        // Elvis binds tighter than ">", so the notes show only when they are longer than one
        // character. Null notes give false and an empty text.
        presenter?.setNotes(viewModel?.workout?.notes?.length ?: 0 > 1, viewModel?.workout?.notes ?: "")

        val warmupExercises = currentWorkoutDay?.exercise_list?.warmup
        val workoutExercises = currentWorkoutDay?.exercise_list?.workout
        val cooldownExercises = currentWorkoutDay?.exercise_list?.cooldown

        // The volume work starts before the lists are bound and runs alongside them.
        getVolume(warmupExercises, workoutExercises, cooldownExercises)

        if (!warmupExercises.isNullOrEmpty()) {
            // Sections are only ever made visible here. An empty or missing group leaves its title
            // and recycler as they were.
            presenter?.warmupTitle?.visibility = View.VISIBLE
            presenter?.warmupRecycler?.visibility = View.VISIBLE
            // Each warmup group's list is flattened into a single list, and the adapter gets it
            // with null for the grouped list. The workout section passes only the groups, and the
            // cooldown section passes both.
            val combinedWarmupExercises = mutableListOf<WorkoutExercise>()
            warmupExercises.forEach { workout ->
                workout?.list?.let { combinedWarmupExercises.addAll(it) }
            }
            val adapter = LogedExerciseAdapterNew(
                currentWorkoutDay?.exercise_list,
                null,
                combinedWarmupExercises,
                KIOExerciseType.WARMUP.value,
                true
            )
            presenter?.warmupRecycler?.let {
                // Each call installs a new vertical layout manager and a new adapter, replacing
                // any earlier ones.
                it.layoutManager = LinearLayoutManager(presenter?.controller?.context, RecyclerView.VERTICAL, false)
                it.adapter = adapter
            }
        }

        if (!workoutExercises.isNullOrEmpty()) {
            presenter?.workoutTitle?.visibility = View.VISIBLE
            presenter?.workoutRecycler?.visibility = View.VISIBLE
            val adapter = LogedExerciseAdapterNew(
                currentWorkoutDay?.exercise_list,
                workoutExercises,
                null,
                KIOExerciseType.WORKOUT.value,
                true
            )
            presenter?.workoutRecycler?.let {
                it.layoutManager = LinearLayoutManager(presenter?.controller?.context, RecyclerView.VERTICAL, false)
                it.adapter = adapter
            }
        }

        if (!cooldownExercises.isNullOrEmpty()) {
            presenter?.cooldownTitle?.visibility = View.VISIBLE
            presenter?.cooldownRecycler?.visibility = View.VISIBLE
            val combinedCooldownExercises = mutableListOf<WorkoutExercise>()
            cooldownExercises.forEach { workout ->
                workout?.list?.let { combinedCooldownExercises.addAll(it) }
            }
            val adapter = LogedExerciseAdapterNew(
                currentWorkoutDay?.exercise_list,
                cooldownExercises,
                combinedCooldownExercises,
                KIOExerciseType.COOLDOWN.value,
                true
            )
            presenter?.cooldownRecycler?.let {
                it.layoutManager = LinearLayoutManager(presenter?.controller?.context, RecyclerView.VERTICAL, false)
                it.adapter = adapter
            }
        }
    }

    private fun handleBackNavigation(){
        // When the flag is null, neither the header button nor system back does anything.
        viewModel?.isCheckingLoggedWorkoutFromMainCalendar?.let { checkingFromMainCalendar ->
            try {
                // findNavController needs the fragment attached, so the whole step is skipped
                // otherwise, and any exception is printed instead.
                if (controller.isAdded) {
                    // Non-coach users outside the main calendar close the screen; otherwise pop back, finishing if nothing is left
                    if (checkingFromMainCalendar || DataManager.shared.currentUser?.isCoach == true) {
                        // popBackStack returns false when nothing is left to pop, and then the
                        // activity is finished.
                        if (!controller.findNavController().popBackStack()) controller.activity?.finish()
                    } else controller.activity?.finish()
                }
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

}

/*
 * Holds the state of one workout-logging session (the chosen day, its plan, and the selected date
 * and time) and keeps it across screens through DataManager. saveData wipes the three cache keys
 * and then writes the plan and day as JSON. fetchData reads them back and rebuilds the day's
 * logged exercise lists. Saving is skipped once isUserDeletedWorkout is set. Every day-related
 * call does nothing while currentWorkoutDay is null.
 */
package com.valterel.kahunas.workout.newFrags.logworkout

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.logWorkoutNew.LogDataHelper
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutExercise
import com.valterel.kahunas.supportingFiles.newModels.WorkoutPlanNoDays
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import org.joda.time.DateTime

class LogWorkoutViewModelNew : ViewModel() {

    var dayPosition: Int? = null
    var isUserDeletedWorkout = false
    /**
     * selectedDate and selectedTime both start at the current date and time; setDataEndTime sets
     * both to the day's logged date when it has one.
     */
    var selectedDate = DateTimeUtils.currentDateTime
    var selectedTime = DateTimeUtils.currentDateTime

    var currentWorkoutDay: WorkoutDay? = null
    var currentWorkoutPlan: WorkoutPlanNoDays? = null
    var havePreviousLoggedData = false
    var resumingFromNotification = false
    var loggingEmptySimplePlan = false

    var totalDaysSize: Int? = null

    // Uses the day's logged date when present, otherwise stamps the day with the selected date.
    fun setDataEndTime() {
        currentWorkoutDay?.log_date_utc?.let {
            selectedDate = DateTimeUtils.convertUnixTimestampToLocalDateTime(it)
            selectedTime = selectedDate
        } ?: kotlin.run {
            // The selected date is stored as a UTC unix timestamp string and parsed to Long; a
            // string that does not parse leaves log_date_utc null.
            currentWorkoutDay?.log_date_utc = DateTimeUtils.getUnixTimestampUtc(selectedDate).toLongOrNull()
        }
    }

    /**
     * Converts every exercise log in the workout, warmup and cooldown groups from edit form to log
     * form, then regenerates the logged lists from the converted data.
     */
    fun convertDataInModel() {
        currentWorkoutDay?.exercise_list?.workout?.forEach { workoutList ->
            workoutList?.list?.forEach { exerciseLog ->
                exerciseLog?.convertFromEditToLogWorkout()
            }
        }

        currentWorkoutDay?.exercise_list?.warmup?.forEach { workoutList ->
            workoutList?.list?.forEach { exerciseLog ->
                exerciseLog?.convertFromEditToLogWorkout()
            }
        }

        currentWorkoutDay?.exercise_list?.cooldown?.forEach { workoutList ->
            workoutList?.list?.forEach { exerciseLog ->
                exerciseLog?.convertFromEditToLogWorkout()
            }
        }

        currentWorkoutDay?.exercise_list?.convertFromEditToLogCoolDownWarmUp()

        // Clearing first means the two prepare calls below start from empty logged lists instead
        // of lists left from an earlier pass.
        currentWorkoutDay?.exercise_list?.clearAllLoggedLists()

        // Both prepare calls pass saveData = true here, while fetchData and
        // clearLoggedAndMapWorkoutData call them with their default argument.
        currentWorkoutDay?.exercise_list?.prepareLoggedExerciseListSimple(saveData = true)
        currentWorkoutDay?.exercise_list?.prepareLoggedExerciseList(saveData = true)
    }

    fun addDefaultSets() {
        currentWorkoutDay?.exercise_list?.addDetaultSets()
    }

    fun addDefaultSetForNewExercise(workoutExercise: WorkoutExercise?) {
        currentWorkoutDay?.exercise_list?.addDefaultSetForNewWorkoutExercise(workoutExercise)
    }

    fun saveData() {
        if (!isUserDeletedWorkout) {
            // Old entries are deleted with commit before writing. Gson turns a null plan or day
            // into the JSON text null, which reads back as null in fetchData.
            clearScreenCache()

            val currentWorkoutPlanTypeToken = object : com.google.gson.reflect.TypeToken<WorkoutPlanNoDays?>() {}.type
            val currentWorkoutDayTypeToken = object : com.google.gson.reflect.TypeToken<WorkoutDay?>() {}.type

            val planJson = Extensions.gsonWithNumberPolicy.toJson(currentWorkoutPlan, currentWorkoutPlanTypeToken)
            DataManager.shared.saveString(planJson, currentWorkoutPlanKey)

            val dayJson = Extensions.gsonWithNumberPolicy.toJson(currentWorkoutDay, currentWorkoutDayTypeToken)
            DataManager.shared.saveString(dayJson, currentWorkoutDayKey)

            // The date key stores the device's current day as day and short month (for example "5
            // Mar"), not selectedDate.
            DataManager.shared.saveString(DateTime().toString("d MMM"), currentWorkoutDateKey)
        }
    }

    /**
     * A field is replaced only when its key holds a string, so a missing key leaves the current
     * value as it is. The loaded day then goes through the same map, clear and prepare steps as
     * clearLoggedAndMapWorkoutData.
     */
    fun fetchData() {
        val savedCurrentWorkoutPlanTypeToken = object : com.google.gson.reflect.TypeToken<WorkoutPlanNoDays?>() {}.type
        val savedCurrentWorkoutDayTypeToken = object : com.google.gson.reflect.TypeToken<WorkoutDay?>() {}.type

        val savedWorkoutPlanString: String? = DataManager.shared.getSavedString(currentWorkoutPlanKey)
        savedWorkoutPlanString?.let {
            currentWorkoutPlan = Extensions.gsonWithNumberPolicy.fromJson(it, savedCurrentWorkoutPlanTypeToken)
        }

        val savedWorkoutDayString: String? = DataManager.shared.getSavedString(currentWorkoutDayKey)
        savedWorkoutDayString?.let {
            currentWorkoutDay = Extensions.gsonWithNumberPolicy.fromJson(it, savedCurrentWorkoutDayTypeToken)
            LogDataHelper.mapWorkoutDayLoggedData(currentWorkoutDay)
            currentWorkoutDay?.exercise_list?.clearAllLoggedLists()
            currentWorkoutDay?.exercise_list?.prepareLoggedExerciseListSimple()
            currentWorkoutDay?.exercise_list?.prepareLoggedExerciseList()
            Extensions.logLargeString(it, it)
        }
    }

    fun getDefaultWeightUnitForClient(): Int? {
        return currentWorkoutPlan?.default_weight_unit
    }

    fun clearLoggedAndMapWorkoutData() {
        LogDataHelper.mapWorkoutDayLoggedData(currentWorkoutDay)
        currentWorkoutDay?.exercise_list?.clearAllLoggedLists()
        currentWorkoutDay?.exercise_list?.prepareLoggedExerciseListSimple()
        currentWorkoutDay?.exercise_list?.prepareLoggedExerciseList()
    }

    companion object {
        const val currentWorkoutDayKey = "LogWorkoutNew.currentWorkout"
        const val currentWorkoutPlanKey = "LogWorkoutNew.currentPlan"
        const val currentWorkoutDateKey = "LogWorkoutNew.currentWorkout.date"

        /**
         * Sits in the companion so the cache can be cleared without a view model instance.
         * saveData also calls it before every write.
         */
        fun clearScreenCache() {
            DataManager.shared.deleteSavedKeyWithCommit(currentWorkoutPlanKey)
            DataManager.shared.deleteSavedKeyWithCommit(currentWorkoutDayKey)
            DataManager.shared.deleteSavedKeyWithCommit(currentWorkoutDateKey)
        }
    }
}

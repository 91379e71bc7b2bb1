package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import com.valterel.kahunas.supportingFiles.newModels.Circuit
import com.valterel.kahunas.supportingFiles.newModels.ExerciseList
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutPlanNew
import com.valterel.kahunas.supportingFiles.newModels.Workout
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay

/** Changes to a detailed plan that the editor's results make. */
object EditDetailedPlanHelper {

    /** Appends the circuit to the day's main workout as one entry, its instructions on every exercise. */
    fun addCircuitInCurrentDay(day: WorkoutDay?, circuit: Circuit) {
        // A circuit without exercises changes nothing.
        val exercises = circuit.list ?: return
        // This changes the circuit's own exercise objects. The same objects then sit in the day;
        // only the list around them is new.
        exercises.forEach { it.circuit_detail = circuit.circuit_detail }
        // With a null day the new list is stored nowhere, so nothing is kept.
        val list = day?.exercise_list ?: ExerciseList().also { day?.exercise_list = it }
        val workout = list.workout ?: ArrayList<Workout>().also { list.workout = it }
        workout.add(Workout(ArrayList(exercises)))
    }

    /** Appends the template as a new day of the plan. */
    fun addTemplateToWorkoutPlan(plan: KIOWorkoutPlanNew?, day: WorkoutDay) {
        // A plan without a workout_plan gets no new day.
        val workoutPlan = plan?.workout_plan ?: return
        val days = workoutPlan.workout_days ?: ArrayList<WorkoutDay>().also { workoutPlan.workout_days = it }
        days.add(day)
    }
}

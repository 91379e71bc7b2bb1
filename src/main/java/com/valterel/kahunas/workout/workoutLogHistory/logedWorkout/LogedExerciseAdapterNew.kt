/*
 * Lists workout exercises as rows, each with its title and the text setsSummary makes for its
 * sets. The row list is fixed when the adapter is built, so new data needs a new adapter.
 */
package com.valterel.kahunas.workout.workoutLogHistory.logedWorkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.databinding.ItemWorkoutExerciseBinding
import com.valterel.kahunas.supportingFiles.newModels.ExerciseList
import com.valterel.kahunas.supportingFiles.newModels.Workout
import com.valterel.kahunas.supportingFiles.newModels.WorkoutExercise
import com.valterel.kahunas.workout.newFrags.viewWorkoutDay.setsSummary

/**
 * The exercises of one section of a day (type: a KIOExerciseType value), each with its sets: the
 * flat list when given, else the grouped entries' exercises.
 */
class LogedExerciseAdapterNew(
    private val exerciseList: ExerciseList?,
    grouped: List<Workout>?,
    flat: List<WorkoutExercise>?,
    private val type: Int,
    private val isLogged: Boolean,
) : RecyclerView.Adapter<LogedExerciseAdapterNew.Holder>() {

    class Holder(val binding: ItemWorkoutExerciseBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * A non-null flat list wins even when empty. Otherwise each grouped entry's list is joined in
     * order, skipping null lists: groups of 2 and 3 exercises give 5 rows, and both null give
     * none.
     */
    private val exercises: List<WorkoutExercise> = flat ?: grouped.orEmpty().flatMap { it.list.orEmpty() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemWorkoutExerciseBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = exercises.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.exerciseTitle.text = exercises[position].title
        holder.binding.exerciseSets.text = exercises[position].setsSummary()
    }
}

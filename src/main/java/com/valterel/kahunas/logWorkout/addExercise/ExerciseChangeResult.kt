package com.valterel.kahunas.logWorkout.addExercise

import com.valterel.kahunas.supportingFiles.model.KIOExercise

/** What the add/swap exercise screen hands back (as JSON): the picked exercise and where it goes. */
data class ExerciseChangeResult(
    val exercise: KIOExercise,
    val topPosition: Int?,
    val position: Int? = null,
    val destination: Int?
)

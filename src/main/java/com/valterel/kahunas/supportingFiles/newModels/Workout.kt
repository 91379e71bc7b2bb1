package com.valterel.kahunas.supportingFiles.newModels

/** One entry of a day's section: a single exercise, or several done as a circuit. */
data class Workout(
    var list: ArrayList<WorkoutExercise>? = null,
)

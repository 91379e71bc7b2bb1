package com.valterel.kahunas.workout.swapExercise

/** The "type" of an exercise search ("name"; the exercise list also sends "tag" or ""). */
enum class ExerciseSearchType(val value: String) {
    /**
     * The string sent as the search's type for a search by name.
     */
    NAME("name"),
}

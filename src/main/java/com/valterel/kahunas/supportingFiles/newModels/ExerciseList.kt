package com.valterel.kahunas.supportingFiles.newModels

/**
 * A day's exercises in three sections. logDict holds the logged lists: the same sections with
 * only what was done (warm-up and cool-down exercises marked logged, main-workout exercises with
 * their logged sets). It is what a log sends as "exercise_list", and a log's answer reads back as
 * an ExerciseList.
 */
data class ExerciseList(
    var warmup: ArrayList<Workout>? = null,
    var workout: ArrayList<Workout>? = null,
    var cooldown: ArrayList<Workout>? = null,
    var logDict: ExerciseList? = null,
) {
    fun allExercises(): List<WorkoutExercise> =
        listOfNotNull(warmup, workout, cooldown).flatten().flatMap { it.list.orEmpty() }

    /** Warm-up and cool-down exercises of a logged workout were done: they count as logged. */
    fun convertFromEditToLogCoolDownWarmUp() {
        listOfNotNull(warmup, cooldown).flatten().forEach { w -> w.list?.forEach { it.is_logged = true } }
    }

    /** Every main-workout exercise without sets gets one empty set, so each can be logged. */
    fun addDetaultSets() {
        workout?.forEach { w -> w.list?.forEach { addDefaultSetForNewWorkoutExercise(it) } }
    }

    fun addDefaultSetForNewWorkoutExercise(workoutExercise: WorkoutExercise?) {
        if (workoutExercise != null && workoutExercise.sets.isNullOrEmpty()) workoutExercise.sets = arrayListOf(WorkoutSet())
    }

    fun clearAllLoggedLists() {
        logDict = ExerciseList(arrayListOf(), arrayListOf(), arrayListOf())
    }

    /** Appends the logged warm-up and cool-down exercises (every one with saveData) to the logged lists. */
    fun prepareLoggedExerciseListSimple(saveData: Boolean = false) {
        val log = loggedLists()
        log.warmup?.addAll(warmup.logged { if (saveData || it.is_logged == true) it else null })
        log.cooldown?.addAll(cooldown.logged { if (saveData || it.is_logged == true) it else null })
    }

    /** Appends the main-workout exercises with their logged sets (every set with saveData) to the logged lists. */
    fun prepareLoggedExerciseList(saveData: Boolean = false) {
        loggedLists().workout?.addAll(workout.logged { exercise ->
            exercise.sets?.filter { saveData || it.is_logged == true }?.takeIf { it.isNotEmpty() }
                ?.let { exercise.copy(sets = ArrayList(it)) }
        })
    }

    private fun loggedLists(): ExerciseList {
        val log = logDict ?: ExerciseList().also { logDict = it }
        if (log.warmup == null) log.warmup = arrayListOf()
        if (log.workout == null) log.workout = arrayListOf()
        if (log.cooldown == null) log.cooldown = arrayListOf()
        return log
    }

    /** Each entry with the exercises [pick] keeps; entries left empty are dropped. */
    private fun ArrayList<Workout>?.logged(pick: (WorkoutExercise) -> WorkoutExercise?): List<Workout> =
        orEmpty().mapNotNull { w -> w.list?.mapNotNull(pick)?.takeIf { it.isNotEmpty() }?.let { w.copy(list = ArrayList(it)) } }
}

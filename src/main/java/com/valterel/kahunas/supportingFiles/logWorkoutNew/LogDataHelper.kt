package com.valterel.kahunas.supportingFiles.logWorkoutNew

import com.valterel.kahunas.supportingFiles.newModels.Workout
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutExercise
import com.valterel.kahunas.supportingFiles.newModels.WorkoutSet

/**
 * Brings a day's logged lists (exercise_list.logDict) back onto its exercises. A day read back from
 * the cache or handed on as JSON carries what was logged in those lists; mapping marks it on the
 * day's own exercises and sets (warm-up and cool-down exercises logged, main-workout sets logged
 * with the values done), so the logged lists rebuilt from the day afterwards keep every entry.
 */
object LogDataHelper {

    /**
     * Marks the day in place. A null day, or a day without exercise_list or logDict, changes
     * nothing.
     */
    fun mapWorkoutDayLoggedData(day: WorkoutDay?) {
        val exercises = day?.exercise_list ?: return
        val logged = exercises.logDict ?: return
        mapSection(exercises.warmup, logged.warmup) { exercise, _ -> exercise.is_logged = true }
        mapSection(exercises.cooldown, logged.cooldown) { exercise, _ -> exercise.is_logged = true }
        // Only main-workout exercises carry their sets over. Warm-up and cool-down exercises are
        // just flagged.
        mapSection(exercises.workout, logged.workout) { exercise, done -> mapSets(exercise, done) }
    }

    /** Each logged exercise marks the first exercise of the section that is the same and not yet taken. */
    private fun mapSection(section: List<Workout>?, logged: List<Workout>?, mark: (WorkoutExercise, WorkoutExercise) -> Unit) {
        val exercises = section.orEmpty().flatMap { it.list.orEmpty() }
        // Exercises are compared by reference, so two with the same uuid or title each take one
        // logged entry. A logged entry with no free match is dropped.
        val taken = ArrayList<WorkoutExercise>()
        logged.orEmpty().flatMap { it.list.orEmpty() }.forEach { done ->
            exercises.firstOrNull { exercise -> taken.none { it === exercise } && isSame(exercise, done) }?.let {
                mark(it, done)
                taken.add(it)
            }
        }
    }

    /** A logged set marks a set with the same values, else the next free one, else a new one. */
    private fun mapSets(exercise: WorkoutExercise, done: WorkoutExercise) {
        // A missing list is created on the exercise itself, so the sets added below stay on it.
        val sets = exercise.sets ?: ArrayList<WorkoutSet>().also { exercise.sets = it }
        val taken = ArrayList<WorkoutSet>()
        done.sets.orEmpty().forEach { loggedSet ->
            val free = sets.filter { set -> taken.none { it === set } }
            // E.g. sets 10x20 and 8x20, with 8x20 then 12x20 logged: 8x20 matches the second set,
            // then 12x20 takes the first, the next free one.
            val set = free.firstOrNull { it.reps == loggedSet.reps && it.weight == loggedSet.weight } ?: free.firstOrNull()
                ?: WorkoutSet().also { sets.add(it) }
            set.reps = loggedSet.reps
            set.weight = loggedSet.weight
            set.is_logged = true
            taken.add(set)
        }
    }

    private fun isSame(exercise: WorkoutExercise, done: WorkoutExercise) =
        if (exercise.uuid != null && done.uuid != null) exercise.uuid == done.uuid else exercise.title == done.title
}

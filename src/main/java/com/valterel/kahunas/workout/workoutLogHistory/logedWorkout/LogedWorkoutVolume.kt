package com.valterel.kahunas.workout.workoutLogHistory.logedWorkout

import com.valterel.kahunas.supportingFiles.newModels.Workout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The log's volume: reps × weight summed over every set of the three sections (sets without a
 * number count 0), shown on the provider's presenter on the main thread.
 */
suspend fun getVolumeCoroutine(
    warmup: List<Workout>?,
    workout: List<Workout>?,
    cooldown: List<Workout>?,
    provider: LogedWorkoutProvider,
) {
    // A null section is skipped, and so is a null list or set list. An empty log gives 0.
    val volume = listOfNotNull(warmup, workout, cooldown).flatten()
        .flatMap { it.list.orEmpty() }
        .flatMap { it.sets.orEmpty() }
        .sumOf { (it.reps?.toDoubleOrNull() ?: 0.0) * (it.weight?.toDoubleOrNull() ?: 0.0) }
    // Whole totals drop the decimals: 10 reps × 60 gives "600". Others keep one decimal in the
    // default locale: 10 × 62.25 gives "622.5".
    val text = if (volume % 1.0 == 0.0) volume.toLong().toString() else "%.1f".format(volume)
    // The sum runs on the caller's dispatcher. Only the view update is moved to the main thread.
    withContext(Dispatchers.Main) {
        provider.presenter?.setVolume(text)
    }
}

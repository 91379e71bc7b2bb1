package com.valterel.kahunas.workout.swapExercise

import com.valterel.kahunas.supportingFiles.newModels.KIOExercise
import com.valterel.kahunas.workout.common.BorderCategory

/** The rows of the swap-exercise list: a section title, an exercise, or a divider. */
sealed class SwapExerciseViewHolderData {
    data class Title(val title: SwapExerciseViewModel.EXERCISE_SECTION_TITLE) : SwapExerciseViewHolderData()
    data class Exercise(val border: BorderCategory, val kioExercise: KIOExercise) : SwapExerciseViewHolderData()
    /**
     * One shared instance, so every divider row is equal to every other.
     */
    object GREY_DIVIDER : SwapExerciseViewHolderData()
}

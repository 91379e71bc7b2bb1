package com.valterel.kahunas.data.moduleDeps

import com.valterel.kahunas.workout.newFrags.viewWorkoutDay.WorkoutDayViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** The workout plan screens' shared view model (ViewWorkoutPlanFragment's activityViewModel). */
val workoutModules = module {
    // One instance per owner; fragments share it only through their activity.
    viewModel { WorkoutDayViewModel() }
}

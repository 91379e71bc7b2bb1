/*
 * Koin module: three singletons built once per container on first request, plus EditPlanViewModel
 * with its constructor argument resolved by type.
 */
package com.valterel.kahunas.base

import com.valterel.kahunas.coach.editPlan.EditPlanViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val commonDeps = module {

    single { commonDepsGson() }
    single { commonDepsSharedPrefsUtil() }
    single { commonDepsContext() }

    viewModel { EditPlanViewModel(get()) }

}

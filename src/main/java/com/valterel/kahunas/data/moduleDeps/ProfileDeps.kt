/*
 * Registers one view model that Koin builds without injected arguments.
 */
package com.valterel.kahunas.data.moduleDeps

import com.valterel.kahunas.profile.settings.AccountSettingsFragmentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** The profile screens' view models. */
val profileModules = module {
    viewModel { AccountSettingsFragmentViewModel() }
}

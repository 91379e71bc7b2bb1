package com.valterel.kahunas.data.moduleDeps

import com.valterel.kahunas.data.business.SubmitVideoUseCase
import com.valterel.kahunas.data.business.WeeklyCheckInUseCase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The check-in use cases FillCheckInViewModel injects; the video upload needs networkModule's BUNNY client. */
val checkInModules = module {
    // A new use case on each injection; androidContext needs Koin started with a context.
    factory { SubmitVideoUseCase(androidContext(), get()) }
    factory { WeeklyCheckInUseCase(get()) }
}

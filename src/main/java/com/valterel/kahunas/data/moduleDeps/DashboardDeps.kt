/*
 * Koin resolves each get() by type. The API service is created once and shared, while every use
 * case is a factory, so each injection builds a new instance. The mappers are constructed inline
 * and are not resolved from Koin.
 */
package com.valterel.kahunas.data.moduleDeps

import com.valterel.kahunas.business.GetDailyHabitsLogs
import com.valterel.kahunas.business.GetUserLocalConfigUseCase
import com.valterel.kahunas.business.MessagesUnreadBadgeCountUseCase
import com.valterel.kahunas.business.SubmitWaterConsumedUseCase
import com.valterel.kahunas.dashaboard.DashboardViewModelDefinition
import com.valterel.kahunas.data.business.FetchAndUpdateUserProfileUseCase
import com.valterel.kahunas.data.business.GetClientGraphData
import com.valterel.kahunas.data.business.UpdatePushTokenUseCase
import com.valterel.kahunas.data.dashboard.DashboardApiService
import com.valterel.kahunas.data.mapper.ClientGraphDataMapper
import com.valterel.kahunas.data.mapper.DailyHabitHistoryMapper
import com.valterel.kahunas.data.mapper.UserMapper
import com.valterel.kahunas.data.waterTracker.datasource.WaterTrackerDataSource
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * The dashboard: its calls on the Retrofit "API" (networkModule), its use cases and its view model.
 * The health-data use cases it also takes come from healthDataModules.
 */
val dashboardModules = module {
    // named("API") must match the qualifier the Retrofit instance was registered under; otherwise
    // resolving this single fails.
    single { get<Retrofit>(named("API")).create(DashboardApiService::class.java) }
    // get() resolves the DashboardApiService single above.
    single { WaterTrackerDataSource(get()) }

    // Here and in the next four lines, get() is the shared DashboardApiService, and each factory
    // call builds its own mapper.
    factory { GetDailyHabitsLogs(get(), DailyHabitHistoryMapper()) }
    factory { GetClientGraphData(get(), ClientGraphDataMapper()) }
    factory { GetUserLocalConfigUseCase(get()) }
    factory { SubmitWaterConsumedUseCase(get()) }
    factory { FetchAndUpdateUserProfileUseCase(get(), UserMapper()) }
    // These two take no Koin dependencies; UpdatePushTokenUseCase reads DataManager itself.
    factory { MessagesUnreadBadgeCountUseCase() }
    factory { UpdatePushTokenUseCase() }

    // The view model's constructor wiring is supplied by DashboardViewModelDefinition.
    viewModel(definition = DashboardViewModelDefinition)
}

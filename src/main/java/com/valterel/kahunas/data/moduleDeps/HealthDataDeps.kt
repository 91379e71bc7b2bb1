/*
 * Registers the health data layer with Koin: an API service built from the Retrofit named
 * HEALTH_DATA feeds one data source, which feeds one repository. Mappers and use cases are built
 * fresh on each lookup.
 */
package com.valterel.kahunas.data.moduleDeps

import com.valterel.kahunas.business.FetchHealthDataUseCase
import com.valterel.kahunas.business.SubmitHealthDataUseCase
import com.valterel.kahunas.data.healthData.HealthDataApiService
import com.valterel.kahunas.data.healthData.datasource.HealthDataSourceImpl
import com.valterel.kahunas.data.healthData.repository.HealthDataRepositoryImpl
import com.valterel.kahunas.data.mapper.HealthDataRequestBodyMapper
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

val healthDataModules = module {

    single {
        get<Retrofit>(named("HEALTH_DATA")).create(
            HealthDataApiService::class.java
        )
    }

    single {
        // Although the mapper is a factory, this single keeps the one mapper it got when created.
        HealthDataSourceImpl(
            healthDataApiService = get(),
            healthDataRequestBodyMapper = get<HealthDataRequestBodyMapper>()
        )
    }


    single {
        // Requested by concrete type, since these singles register only the implementation class.
        HealthDataRepositoryImpl(
            dataSource = get<HealthDataSourceImpl>()
        )
    }


    factory {
        HealthDataRequestBodyMapper()
    }


    factory {
        SubmitHealthDataUseCase(get<HealthDataRepositoryImpl>())
    }

    factory {
        // Unlike submit, this use case gets only the Android context, not the repository.
        FetchHealthDataUseCase(androidContext())
    }
}

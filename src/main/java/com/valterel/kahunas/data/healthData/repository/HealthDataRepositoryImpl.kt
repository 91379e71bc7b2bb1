/*
 * Fulfils the health data contract by handing each submission straight to the injected
 * HealthDataSource.
 */
package com.valterel.kahunas.data.healthData.repository

import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.data.healthData.datasource.HealthDataSource
import com.valterel.kahunas.data.healthData.model.HealthDataResponse
import kotlinx.coroutines.flow.Flow

class HealthDataRepositoryImpl(
    private val dataSource: HealthDataSource
) : HealthDataRepository {
    override suspend fun submitHealthData(healthConnectData: HealthConnectData): Flow<HealthDataResponse> {
        // The source's flow is returned unchanged, so its values and errors reach the caller
        // exactly as the source emits them.
        return dataSource.submitHealthData(healthConnectData)
    }
}

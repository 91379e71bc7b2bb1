/*
 * Contract for submitting Health Connect data, with results delivered as a Flow of server
 * responses.
 */
package com.valterel.kahunas.data.healthData.datasource

import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.data.healthData.model.HealthDataResponse

import kotlinx.coroutines.flow.Flow

interface HealthDataSource {
    suspend fun submitHealthData(healthConnectData: HealthConnectData): Flow<HealthDataResponse>
}

/*
 * Declares how a HealthConnectData snapshot is submitted, giving back the server's responses as a
 * Flow.
 */
package com.valterel.kahunas.data.healthData.repository

import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.data.healthData.model.HealthDataResponse
import kotlinx.coroutines.flow.Flow

interface HealthDataRepository {
    suspend fun submitHealthData(healthConnectData: HealthConnectData): Flow<HealthDataResponse>
}

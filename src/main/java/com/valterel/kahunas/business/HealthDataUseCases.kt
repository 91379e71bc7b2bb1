package com.valterel.kahunas.business

import android.content.Context
import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.data.healthData.model.HealthDataResponse
import com.valterel.kahunas.data.healthData.repository.HealthDataRepository
import com.valterel.kahunas.supportingFiles.wearables.CheckInType
import com.valterel.kahunas.supportingFiles.wearables.HealthConnectProvider
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Reads one window of the user's Health Connect data. Emits nothing where Health Connect is not
 * installed or a permission is missing.
 */
class FetchHealthDataUseCase(private val context: Context) {
    /**
     * The permission check runs on each collection, not when invoke is called.
     */
    suspend operator fun invoke(startTime: ZonedDateTime, endTime: ZonedDateTime, checkInType: CheckInType): Flow<HealthConnectData> = flow {
        // Without the permissions the flow completes without a value, so collectors must handle
        // getting nothing.
        if (HealthConnectProvider.isAllHealthPermissionsGranted(context)) {
            emit(HealthConnectProvider.getHealthConnectData(context, startTime, endTime, checkInType))
        }
    }
}

/** Sends one Health Connect snapshot to the health-data service. */
class SubmitHealthDataUseCase(private val repository: HealthDataRepository) {
    suspend operator fun invoke(healthConnectData: HealthConnectData): Flow<HealthDataResponse> =
        repository.submitHealthData(healthConnectData)
}

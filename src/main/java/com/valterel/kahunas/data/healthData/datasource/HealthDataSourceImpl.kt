/*
 * Implements HealthDataSource inside a cold flow. It maps HealthConnectData to a request body,
 * builds a bearer header from the current user's token and calls the Retrofit service. None of
 * this runs until the flow is collected.
 */
package com.valterel.kahunas.data.healthData.datasource

import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.data.healthData.HealthDataApiService
import com.valterel.kahunas.data.healthData.model.HealthDataResponse
import com.valterel.kahunas.data.mapper.DataMapper
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.HealthDataRequestBody

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class HealthDataSourceImpl(
    private val healthDataApiService: HealthDataApiService,
    private val healthDataRequestBodyMapper: DataMapper<HealthConnectData, HealthDataRequestBody>
) : HealthDataSource {
    override suspend fun submitHealthData(healthConnectData: HealthConnectData): Flow<HealthDataResponse> {
        // Retrofit's body() is null for a non-2xx reply. The catch below prints any error and ends
        // the flow without emitting, so a collector gets at most one response and may get none.
        return flow {
            val bodyMapped = healthDataRequestBodyMapper.mapToDomainModel(healthConnectData)
            val currentUser = DataManager.shared.getCurrentUser()
            val authHeaderCurrent = "Bearer ${currentUser?.user_token}"
            // Only emit when the server returned a body
            healthDataApiService.submitHealthConnect(
                bodyMapped,
                token = authHeaderCurrent
            ).body()?.let { emit(it) }
        }.catch { it.printStackTrace() }
    }
}

/*
 * Retrofit endpoint that POSTs a health-data body to submit-healthdata and returns the raw
 * Response. Callers must pass the Authorization header. The override query flag defaults to true
 * and the content type to JSON.
 */
package com.valterel.kahunas.data.healthData

import com.valterel.kahunas.data.healthData.model.HealthDataResponse
import com.valterel.kahunas.supportingFiles.model.HealthDataRequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface HealthDataApiService {
    @POST("submit-healthdata")
    suspend fun submitHealthConnect(
        @Body requestBody: HealthDataRequestBody,
        @Query("shouldOverRideAuthHeader") shouldOverRideAuthHeader: Boolean = true,
        @Header("Authorization") token: String,
        @Header("Content-Type") contentType: String = "application/json"
    ): Response<HealthDataResponse>
}

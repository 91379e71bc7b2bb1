package com.valterel.kahunas.data.dashboard

import com.valterel.kahunas.dtos.watertracker.SubmitWaterTrackerResponse
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The dashboard's calls on the main API (Koin Retrofit "API"). Like the health-data service, each
 * call carries the user's token in its Authorization header ("Bearer <token>").
 */
interface DashboardApiService {
    /** type: ClientDataRequestType's name; the dates are "yyyy-MM-dd". */
    @GET("clients/{uuid}/graph-data")
    suspend fun getClientGraphData(
        @Path("uuid") uuid: String,
        @Query("type") type: String,
        @Query("company") company: String,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
        @Header("Authorization") token: String
    ): Response<ApiResponse>

    /**
     * The answer comes in the envelope, so it goes through toNetworkResult.
     */
    @GET("clients/{uuid}/daily-habit-logs")
    suspend fun getDailyHabitLogs(
        @Path("uuid") uuid: String,
        @Query("company") company: String,
        @Header("Authorization") token: String
    ): Response<ApiResponse>

    /**
     * The answer is the envelope that UserMapper turns into a KIOUser.
     */
    @GET("clients/{uuid}")
    suspend fun getUserProfile(@Path("uuid") uuid: String, @Header("Authorization") token: String): Response<ApiResponse>

    /**
     * No id is sent; only the token says whose settings come back.
     */
    @GET("user-config")
    suspend fun getUserLocalConfig(@Header("Authorization") token: String): Response<ApiResponse>

    /** check_in_date: UTC "yyyy-MM-dd HH:mm:ss". */
    @FormUrlEncoded
    @POST("water-tracker")
    suspend fun submitWaterConsumed(
        @Field("quantity") quantity: Float,
        @Field("check_in_date") checkInDate: String,
        @Header("Authorization") token: String
    ): Response<SubmitWaterTrackerResponse>
}

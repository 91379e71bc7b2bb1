package com.valterel.kahunas.data.waterTracker.datasource

import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.data.dashboard.DashboardApiService
import com.valterel.kahunas.data.dashboard.bearer
import com.valterel.kahunas.dtos.watertracker.SubmitWaterTrackerResponse
import com.valterel.kahunas.dtos.watertracker.WaterTrackerParams
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Sends the water the user drank; the answer is the user's tracker after it, or the server's error. */
class WaterTrackerDataSource(private val apiService: DashboardApiService) {
    /**
     * Cold flow: the request runs on collection, and an exception from it reaches the collector.
     */
    fun submitWaterConsumed(params: WaterTrackerParams): Flow<Either<ErrorEntity, SubmitWaterTrackerResponse>> = flow {
        emitSubmitWaterTrackData(apiService.submitWaterConsumed(params.quantity, params.checkInDate, bearer(params.userToken)))
    }
}

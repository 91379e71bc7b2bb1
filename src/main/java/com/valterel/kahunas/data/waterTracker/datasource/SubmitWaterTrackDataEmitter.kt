/*
 * Maps a Retrofit response from submitting water tracker data onto the collecting flow: a non-null
 * success body is emitted as a Result, and any non-2xx response as an Error.
 */
package com.valterel.kahunas.data.waterTracker.datasource

import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.dtos.watertracker.SubmitWaterTrackerResponse
import com.valterel.kahunas.supportingFiles.network.Error
import com.google.gson.Gson
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

internal suspend fun FlowCollector<Either<ErrorEntity, SubmitWaterTrackerResponse>>.emitSubmitWaterTrackData(
    response: Response<SubmitWaterTrackerResponse>
) {
    if (response.isSuccessful) {
        response.body()?.let {
            emit(Either.Result(it))
        }
    } else {
        // A missing error body, or one without a message field, yields an empty message string.
        val errorMessage = Gson().fromJson(response.errorBody()?.string(), Error::class.java)?.message ?: ""
        emit(Either.Error(ErrorEntity.ErrorMessage(errorMessage)))
    }
}

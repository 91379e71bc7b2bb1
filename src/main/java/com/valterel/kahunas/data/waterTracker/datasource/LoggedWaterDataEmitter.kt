/*
 * Converts a Retrofit response for logged water data into an Either emitted on the collecting
 * flow, with HTTP failures turned into an error message entity.
 */
package com.valterel.kahunas.data.waterTracker.datasource

import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.dtos.watertracker.LoggedWaterData
import com.valterel.kahunas.supportingFiles.network.Error
import com.google.gson.Gson
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

internal suspend fun FlowCollector<Either<ErrorEntity, LoggedWaterData>>.emitLoggedWaterData(
    response: Response<LoggedWaterData>
) {
    if (response.isSuccessful) {
        // A successful response with a null body emits nothing, so collectors get no value for it.
        response.body()?.let {
            emit(Either.Result(it))
        }
    } else {
        val errorMessage = Gson().fromJson(response.errorBody()?.string(), Error::class.java)?.message ?: ""
        emit(Either.Error(ErrorEntity.ErrorMessage(errorMessage)))
    }
}

/*
 * Checks how the mappers and the water tracker's emitters handle server answers that carry no
 * payload. A success holding only a status must map to an empty list or a default
 * DailyHabitsHistory instead of failing. A failed water call whose error body is empty must still
 * emit exactly one error, carrying an empty message.
 */
package com.valterel.kahunas.data

import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.data.mapper.ClientGraphDataMapper
import com.valterel.kahunas.data.mapper.DailyHabitHistoryMapper
import com.valterel.kahunas.data.mapper.TimeZoneMapper
import com.valterel.kahunas.data.waterTracker.datasource.emitLoggedWaterData
import com.valterel.kahunas.data.waterTracker.datasource.emitSubmitWaterTrackData
import com.valterel.kahunas.dtos.dailyhabit.DailyHabitsHistory
import com.valterel.kahunas.dtos.watertracker.LoggedWaterData
import com.valterel.kahunas.dtos.watertracker.SubmitWaterTrackerResponse
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** Answers that carry no data or no error body, as the mappers and the water tracker's emitters read them. */
@RunWith(RobolectricTestRunner::class)
class AnswersWithoutDataTest {
    @Test
    fun aSuccessWithoutDataMapsToAnEmptyResult() {
        // The answer holds only a status field and no data, so each mapper has nothing to read.
        val answer = Response.success(Gson().fromJson("""{"status":1}""", ApiResponse::class.java))
        assertEquals(emptyList<Any>(), ClientGraphDataMapper().mapToDomainModel(answer))
        assertEquals(emptyList<Any>(), TimeZoneMapper().mapToDomainModel(answer))
        assertEquals(DailyHabitsHistory(), DailyHabitHistoryMapper().mapToDomainModel(answer))
    }

    @Test
    fun aFailedWaterCallWithoutAnErrorBodyStillEmitsAnError() = runBlocking {
        // The expected list holds a single error whose message is empty, because the failed
        // answers below have an empty body.
        val error = listOf(Either.Error(ErrorEntity.ErrorMessage("")))
        // Each emitter runs inside a flow that toList collects, so the assertion also proves that
        // exactly one item is emitted.
        assertEquals(error, flow<Either<ErrorEntity, SubmitWaterTrackerResponse>> { emitSubmitWaterTrackData(Response.error(500, "".toResponseBody())) }.toList())
        assertEquals(error, flow<Either<ErrorEntity, LoggedWaterData>> { emitLoggedWaterData(Response.error(500, "".toResponseBody())) }.toList())
    }
}

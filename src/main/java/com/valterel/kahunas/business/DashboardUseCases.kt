/*
 * Use cases that turn dashboard data into flows of NetworkResult. Two of them build their flow
 * with networkResultFlow and pass the API response through toNetworkResult with a mapping. The
 * water use case collects the data source's Either results itself and emits Loading, Success or
 * Failure.
 */
package com.valterel.kahunas.business

import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.dashaboard.NetworkError
import com.valterel.kahunas.dashaboard.NetworkResult
import com.valterel.kahunas.data.dashboard.DashboardApiService
import com.valterel.kahunas.data.dashboard.bearer
import com.valterel.kahunas.data.dashboard.networkResultFlow
import com.valterel.kahunas.data.dashboard.toNetworkResult
import com.valterel.kahunas.data.mapper.DailyHabitHistoryMapper
import com.valterel.kahunas.data.waterTracker.datasource.WaterTrackerDataSource
import com.valterel.kahunas.dtos.config.UserLocalConfig
import com.valterel.kahunas.dtos.dailyhabit.DailyHabitsHistory
import com.valterel.kahunas.dtos.dailyhabit.ViewDailyHabitLogsParams
import com.valterel.kahunas.dtos.watertracker.SubmitWaterTrackerResponse
import com.valterel.kahunas.dtos.watertracker.WaterTrackerParams
import com.valterel.kahunas.supportingFiles.DataManager
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/** The client's daily-habit logs. */
class GetDailyHabitsLogs(private val apiService: DashboardApiService, private val mapper: DailyHabitHistoryMapper) {
    operator fun invoke(params: ViewDailyHabitLogsParams): Flow<NetworkResult<DailyHabitsHistory>> = networkResultFlow {
        // The uuid, company and token all come from params, and the mapper's mapToDomainModel
        // turns the response into DailyHabitsHistory.
        apiService.getDailyHabitLogs(params.uuid, params.company, bearer(params.userToken)).toNetworkResult(mapper::mapToDomainModel)
    }
}

/** The signed-in user's dashboard settings. */
class GetUserLocalConfigUseCase(private val apiService: DashboardApiService) {
    operator fun invoke(): Flow<NetworkResult<List<UserLocalConfig>>> = networkResultFlow {
        // The token is read from DataManager's current user, so with nobody signed in bearer
        // receives null. The body's data is parsed by Gson as an array, and a null result becomes
        // an empty list.
        apiService.getUserLocalConfig(bearer(DataManager.shared.currentUser?.user_token)).toNetworkResult { response ->
            Gson().fromJson(response.body()?.data, Array<UserLocalConfig>::class.java)?.toList() ?: emptyList()
        }
    }
}

/** Logs the water the user drank; the server's error message (if any) becomes the Failure's message. */
class SubmitWaterConsumedUseCase(private val dataSource: WaterTrackerDataSource) {
    operator fun invoke(params: WaterTrackerParams): Flow<NetworkResult<SubmitWaterTrackerResponse>> = flow {
        // Loading(true) is emitted before the data source is asked for anything.
        emit(NetworkResult.Loading(true))
        // An exception thrown upstream is caught and emitted as an ErrorMessage carrying its
        // message, so it reaches collect like any other Error. Only ErrorMessage keeps its text;
        // any other ErrorEntity becomes a Failure with a null message.
        dataSource.submitWaterConsumed(params)
            .catch { emit(Either.Error(ErrorEntity.ErrorMessage(it.message))) }
            .collect { answer ->
                emit(
                    when (answer) {
                        is Either.Result -> NetworkResult.Success(answer.result)
                        is Either.Error -> NetworkResult.Failure(NetworkError(null, (answer.error as? ErrorEntity.ErrorMessage)?.message))
                    }
                )
            }
        // This line runs only once the source flow completes, so a source that never completes
        // leaves Loading(true) as the last emission.
        emit(NetworkResult.Loading(false))
    }
}

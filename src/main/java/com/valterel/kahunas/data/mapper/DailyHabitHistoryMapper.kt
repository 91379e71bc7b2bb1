package com.valterel.kahunas.data.mapper

import com.valterel.kahunas.dtos.dailyhabit.DailyHabitsHistory
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import retrofit2.Response

/**
 * Unlike the array mappers, data is parsed straight into a single DailyHabitsHistory object.
 */
class DailyHabitHistoryMapper : DataMapper<Response<ApiResponse>, DailyHabitsHistory>() {
    override fun mapToDomainModel(serverResponseObj: Response<ApiResponse>): DailyHabitsHistory {
        val jsonObjResponse = serverResponseObj.body()
        val jsonObj = jsonObjResponse?.data

        val gson = Gson()

        // A missing body or data is passed to Gson as null and gives a history without logs.
        val habitHistory = gson.fromJson(jsonObj, DailyHabitsHistory::class.java)

        return habitHistory ?: DailyHabitsHistory()
    }
}

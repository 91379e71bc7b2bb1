package com.valterel.kahunas.data.mapper

import com.valterel.kahunas.supportingFiles.model.KIOTimezone
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import retrofit2.Response

/**
 * Reads the response body's data as a JSON array and turns it into a list of KIOTimezone entries.
 */
class TimeZoneMapper : DataMapper<Response<ApiResponse>, ArrayList<KIOTimezone>>() {
    override fun mapToDomainModel(serverResponseObj: Response<ApiResponse>): ArrayList<KIOTimezone> {
        val jsonArrayResponse = serverResponseObj.body()
        val jsonArray = jsonArrayResponse?.data

        val gson = Gson()

        // asJsonArray throws if data is present but not an array, for example an object or a
        // primitive. A missing body or data gives an empty list.
        val typeTimezoneArray = gson.fromJson(jsonArray?.asJsonArray, Array<KIOTimezone>::class.java)
        val timeZoneArray: Array<KIOTimezone> = typeTimezoneArray ?: emptyArray()

        return ArrayList(timeZoneArray.asList())
    }
}

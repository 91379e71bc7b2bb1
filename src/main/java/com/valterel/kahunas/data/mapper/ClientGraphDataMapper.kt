package com.valterel.kahunas.data.mapper

import com.valterel.kahunas.dtos.graph.ClientGraphData
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import retrofit2.Response

/**
 * Reads the response body's data as a JSON array and turns it into a list of ClientGraphData.
 */
class ClientGraphDataMapper : DataMapper<Response<ApiResponse>, ArrayList<ClientGraphData>>() {
    override fun mapToDomainModel(serverResponseObj: Response<ApiResponse>): ArrayList<ClientGraphData> {
        val jsonArrayResponse = serverResponseObj.body()
        val jsonArray = jsonArrayResponse?.data

        val gson = Gson()

        // asJsonArray throws if data is present but not an array; a missing body or data reaches
        // Gson as null and gives an empty list.
        val typeClientGraphDataArray = gson.fromJson(jsonArray?.asJsonArray, Array<ClientGraphData>::class.java)
        val clientGraphDataArray: Array<ClientGraphData> = typeClientGraphDataArray ?: emptyArray()

        // Copies into a new ArrayList so callers get a list they can change.
        return ArrayList(clientGraphDataArray.asList())
    }
}

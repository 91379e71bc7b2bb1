/*
 * Parses the data element of a Retrofit ApiResponse into a KIOUser with Gson.
 */
package com.valterel.kahunas.data.mapper

import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import retrofit2.Response

class UserMapper : DataMapper<Response<ApiResponse>, KIOUser>() {
    override fun mapToDomainModel(serverResponseObj: Response<ApiResponse>): KIOUser {
        val jsonObjResponse = serverResponseObj.body()
        val jsonObj = jsonObjResponse?.data

        val gson = Gson()

        // Gson fills KIOUser's fields from the matching JSON keys of the data element. Unlike the
        // list and history mappers, this one substitutes no default object.
        val user = gson.fromJson(jsonObj, KIOUser::class.java)
        return user
    }
}

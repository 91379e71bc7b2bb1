/*
 * Adapts an API callback to one nullable-user function: a response's data JSON is parsed into a
 * KIOUser, which gets the given uuid, and any failure yields null.
 */
package com.valterel.kahunas.chat.newChat.activity

import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson

class UserDataRequestCallback(
    private val userDataCallback: (KIOUser?) -> Unit,
    val uuid: String
) : ApiHelper.ApiRequestCallback {
    override fun onResponse(response: ApiResponse?) {
        val gson = Gson()
        val user: KIOUser? = gson.fromJson(response?.data?.asJsonObject, KIOUser::class.java)
        user?.uuid = uuid
        userDataCallback(user)
    }

    override fun onFailure(errorCode: Int?, errorMessage: String?, errorResponse: ApiResponse?) {
        userDataCallback(null)
    }
}

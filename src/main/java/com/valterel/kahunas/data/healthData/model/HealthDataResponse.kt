/*
 * Gson model that wraps the response's top-level SendMessageResponse object.
 */
package com.valterel.kahunas.data.healthData.model

import com.google.gson.annotations.SerializedName

data class HealthDataResponse(
    @SerializedName("SendMessageResponse")
    val sendMessageResponse: SendMessageResponse? = SendMessageResponse()
)

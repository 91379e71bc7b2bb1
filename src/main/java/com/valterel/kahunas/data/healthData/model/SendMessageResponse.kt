/*
 * Gson model that pairs the response metadata with the send result. Both are nullable and default
 * to empty instances in Kotlin.
 */
package com.valterel.kahunas.data.healthData.model

import com.google.gson.annotations.SerializedName

data class SendMessageResponse(
    @SerializedName("ResponseMetadata")
    val responseMetadata: ResponseMetadata? = ResponseMetadata(),
    @SerializedName("SendMessageResult")
    val sendMessageResult: SendMessageResult? = SendMessageResult()
)

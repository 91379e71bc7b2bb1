/*
 * Gson model that holds the RequestId string of the response, null when absent.
 */
package com.valterel.kahunas.data.healthData.model

import com.google.gson.annotations.SerializedName

data class ResponseMetadata(
    @SerializedName("RequestId")
    val requestId: String? = null
)

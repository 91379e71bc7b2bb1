package com.valterel.kahunas.supportingFiles.network

import com.google.gson.annotations.SerializedName

/**
 * The error body of a failed call, read by Gson.
 */
data class Error(
    @SerializedName("message") val message: String?,
)

/*
 * Holds the JSON request payload that carries health data: a nested Body plus app, device, user
 * and timezone strings, each sent under the snake_case key named in its SerializedName.
 */
package com.valterel.kahunas.supportingFiles.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable. Body defaults to an empty Body(), and the other fields default to null.
 */
data class HealthDataRequestBody(
    @SerializedName("body")
    val body: Body? = Body(),
    @SerializedName("app_version")
    val appVersion: String? = null,
    @SerializedName("app_key")
    val appKey: String? = null,
    @SerializedName("user_device")
    val userDevice: String? = null,
    @SerializedName("user_type")
    val userType: String? = null,
    @SerializedName("timezone")
    val timezone: String? = null,
    @SerializedName("user_uuid")
    val userUuid: String? = null,
)

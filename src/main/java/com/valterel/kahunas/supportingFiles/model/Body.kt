/*
 * Gson-mapped model pairing a user id with user and health data, which default to empty instances.
 */
package com.valterel.kahunas.supportingFiles.model

import com.google.gson.annotations.SerializedName

data class Body(
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("userData") val userData: UserData? = UserData(),
    @SerializedName("healthData") val healthData: HealthData? = HealthData(),

)

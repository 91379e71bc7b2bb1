/*
 * Holds a user profile read by Gson, with each property bound to the JSON key in its
 * SerializedName; weight and height default to an empty Record.
 */
package com.valterel.kahunas.supportingFiles.model

import com.google.gson.annotations.SerializedName

data class UserData(
	@SerializedName("name") val name: String? = null,
	@SerializedName("birthdate") val birthdate: String? = null,
	@SerializedName("gender") val gender: String? = null,
	@SerializedName("bloodType") val bloodType: String? = null,
	@SerializedName("weight") val weight: Record? = Record(),
	@SerializedName("height") val height: Record? = Record(),
)

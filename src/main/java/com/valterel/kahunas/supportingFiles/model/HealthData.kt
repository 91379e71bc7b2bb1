/*
 * Gson-mapped wrapper for health records, which default to an empty mutable list.
 */
package com.valterel.kahunas.supportingFiles.model

import com.google.gson.annotations.SerializedName

data class HealthData(
    @SerializedName("records")
    val records :ArrayList<Record> = arrayListOf()
)

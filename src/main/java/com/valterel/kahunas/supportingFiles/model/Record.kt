/*
 * Carries one health reading as strings for Gson: its type, value, unit and the window from
 * startDate to endDate.
 */
package com.valterel.kahunas.supportingFiles.model

import com.google.gson.annotations.SerializedName

/**
 * Source is the only non-nullable field. It defaults to "Health Connect SDK" unless a caller
 * supplies another.
 */
data class Record(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("value")
    val value: String? = null,

    @SerializedName("unit")
    val unit: String? = null,
    @SerializedName("startDate")
    val startDate: String? = null,
    @SerializedName("endDate")
    val endDate: String? = null,
    @SerializedName("source")
    val source: String = "Health Connect SDK",
) {
    /** The form HealthDataRequestBodyMapper calls: the record's window as startTime and endTime. */
    constructor(type: String?, value: String?, unit: String?, startTime: String?, endTime: String?) :
        this(type, value, unit, startDate = startTime, endDate = endTime)
}

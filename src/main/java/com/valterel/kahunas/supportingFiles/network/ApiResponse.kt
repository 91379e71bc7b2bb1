/*
 * Maps a server reply, read with Gson through SerializedName keys, into one envelope that carries
 * the status, message, raw JSON payload, pagination, tokens and stream settings. Callers read the
 * payload from data and use the two computed properties to get either the reply code or an id.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.supportingFiles.model.KIODailyWeightDetails
import com.valterel.kahunas.supportingFiles.model.KIOPagination
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class ApiResponse(
    @SerializedName("document_attached") val document_attached: String?,
    @SerializedName("date") val date: String?,
    @SerializedName("socket_id") val socket_id: String?,
    @SerializedName("settings") val settings: ArrayList<String>?,
    @SerializedName("reciver") val reciver: JsonObject?,

    @SerializedName("otherdetails") var otherWeightDetails: KIODailyWeightDetails? = null,
    @SerializedName("pagination") val pagination: KIOPagination?,
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") var data: JsonElement?,
    @SerializedName("success") val success: Boolean?,
    @SerializedName("errors") val errors: List<Any?>?,
    @SerializedName("code") val code: Int?,
    @SerializedName("updated_token") val updated_token: String?,
    @SerializedName("getstream_key") val getstream_key: String?,
    @SerializedName("getstream_enable_base_url") val getstreamEnableBaseUrl: Boolean?,
    @SerializedName("getstream_base_urls") var getstreamBaseUrls: ArrayList<String> = ArrayList(),

    @SerializedName("token") val token: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("thumbnail_url") val thumbnail_url: String?,


) {
    /**
     * Returns the reply's "code" value, which is null when the reply has no such key.
     */
    val responseCode: Int?
        get() = this.code

    /**
     * Gives the payload's "id" when there is one and falls back to status otherwise: data
     * {"id":42} with status 200 gives 42, while an array payload or an object without "id" gives
     * 200.
     */
    val dataIdOrStatus: Int
        get() {
            try {
                // use the "id" of the data object when there is one
                if (data != null && data?.isJsonObject == true && data?.asJsonObject?.has("id") == true)
                    // Gson's asInt also reads a numeric string such as "7"; a non-numeric or null
                    // id throws instead.
                    return data!!.asJsonObject.get("id").asInt

            } catch (ex: Exception) {
                // After the trace is printed, control falls through to return status, so a bad id
                // never reaches the caller.
                ex.printStackTrace()
            }
            return status
        }
}

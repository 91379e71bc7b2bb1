/*
 * Gson model of the send result. It holds MD5 digests of the message body and its attributes, plus
 * the message ID and sequence number, all as nullable strings mapped from PascalCase JSON keys.
 */
package com.valterel.kahunas.data.healthData.model

import com.google.gson.annotations.SerializedName

data class SendMessageResult(
    @SerializedName("MD5OfMessageAttributes")
    val md5OfMessageAttributes: String? = null,
    @SerializedName("MD5OfMessageBody")
    val md5OfMessageBody: String? = null,
    @SerializedName("MD5OfMessageSystemAttributes")
    val md5OfMessageSystemAttributes: String? = null,
    @SerializedName("MessageId")
    val messageId: String? = null,
    @SerializedName("SequenceNumber")
    val sequenceNumber: String? = null
)

package com.valterel.kahunas.dtos

/** The ids of the signed-in client, its trainer and a client's temporary id, as the app holds them. */
data class RequestHeaders(
    val clientUUID: String?,
    val trainerUUID: String?,
    val clientTempUUID: String?,
)

package com.valterel.kahunas.dtos.graph

/** What a graph-data request needs: the graph, the client and the date range. */
data class GetClientGraphParams(
    val requestType: ClientDataRequestType,
    val company: String,
    val uuid: String,
    val userToken: String,
    val startDate: String,
    val endDate: String,
)

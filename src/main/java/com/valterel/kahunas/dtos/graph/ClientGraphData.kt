package com.valterel.kahunas.dtos.graph

/** One point of a dashboard graph: the day ("yyyy-MM-dd") and the value on it (kg or steps). */
data class ClientGraphData(
    val date: String? = null,
    val value: Float? = null,
)

package com.valterel.kahunas.dtos.watertracker

/** A water intake to submit: the quantity, when (UTC "yyyy-MM-dd HH:mm:ss") and the user's token. */
data class WaterTrackerParams(
    val quantity: Float,
    val checkInDate: String,
    val userToken: String,
)

package com.valterel.kahunas.dtos.config

/** One of the user's dashboard settings, e.g. DashboardViewModel.IS_WATER_TRACK_ENABLED. */
data class UserLocalConfig(
    val name: String? = null,
    val value: Boolean? = null,
)

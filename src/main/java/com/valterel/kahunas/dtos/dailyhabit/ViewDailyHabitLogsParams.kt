package com.valterel.kahunas.dtos.dailyhabit

/** What the daily-habit logs request needs: the client's company, uuid and token. */
data class ViewDailyHabitLogsParams(
    val company: String,
    val uuid: String,
    val userToken: String,
)

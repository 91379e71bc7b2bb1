package com.valterel.kahunas.supportingFiles.wearables

/**
 * The window health data is read for: DAILY takes one day's value, WEEKLY averages the days that
 * have data.
 */
enum class CheckInType {
    DAILY,
    WEEKLY
}

package com.valterel.kahunas.supportingFiles.timeZones

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Date and time helpers. Server timestamps are Unix seconds in UTC; local values use the device's
 * time zone. Several values are read both as properties and through their getters, so each
 * property carries its own JVM name.
 */
object DateTimeUtils {

    /** The device's time zone id, e.g. "Europe/Madrid". */
    fun getCurrentTimezone(): String = TimeZone.getDefault().id

    val currentTimezone: String
        @JvmName("currentTimezone") get() = getCurrentTimezone()

    fun getCurrentDateTime(): DateTime = DateTime.now()

    val currentDateTime: DateTime
        @JvmName("currentDateTime") get() = getCurrentDateTime()

    fun getCurrentDateTimeUTC(): DateTime = DateTime.now(DateTimeZone.UTC)

    /** Midnight at the start of yesterday in the device's zone. */
    fun getYesterdayStartTime(): ZonedDateTime =
        LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault())

    /** The last instant of yesterday in the device's zone. */
    fun getYesterdayEndTime(): ZonedDateTime =
        LocalDate.now().minusDays(1).atTime(LocalTime.MAX).atZone(ZoneId.systemDefault())

    val yesterdayStartTime: ZonedDateTime
        @JvmName("yesterdayStartTime") get() = getYesterdayStartTime()

    val yesterdayEndTime: ZonedDateTime
        @JvmName("yesterdayEndTime") get() = getYesterdayEndTime()

    fun formatDateTime(dateTime: DateTime, pattern: String): String = dateTime.toString(pattern)

    fun convertStrToDateTime(date: String, pattern: String): DateTime =
        DateTimeFormat.forPattern(pattern).parseDateTime(date)

    fun convertUnixTimestampToLocalDateTime(timestamp: Long): DateTime =
        DateTime(timestamp * 1000, DateTimeZone.getDefault())

    fun formatUnixTimeStampToLocalDateTime(timestamp: Long, pattern: String): String =
        formatDateTime(convertUnixTimestampToLocalDateTime(timestamp), pattern)

    fun getUnixTimestampUtc(dateTime: DateTime): String = (dateTime.millis / 1000).toString()
}

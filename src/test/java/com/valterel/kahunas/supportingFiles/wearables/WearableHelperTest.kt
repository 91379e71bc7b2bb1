/*
 * Tests WearableHelper's Health Connect readers against a proxy client. readRecords returns the
 * given records, aggregateGroupByDuration returns one UTC day slice per value given, and any other
 * method throws. Times are hours counted from a fixed UTC midnight through at, and every read
 * covers the seven days after it. Each test compares a metric's DAILY rule with its WEEKLY one or
 * checks a single reading. The metrics are steps, sleep, VO2 max, HRV, walking heart rate, active
 * calories and sleep consistency.
 */
package com.valterel.kahunas.supportingFiles.wearables

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import java.lang.reflect.Proxy
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WearableHelper's daily and weekly rules on data handed in through a client that holds it. */
@RunWith(RobolectricTestRunner::class)
class WearableHelperTest {
    private val day = Instant.parse("2024-03-04T00:00:00Z")
    /**
     * 7 × 86 400 s gives exactly seven days from the start midnight.
     */
    private val week = TimeRangeFilter.between(day, day.plusSeconds(7 * 86_400L))

    /**
     * Negative hours fall on the day before the start.
     */
    private fun at(hours: Long) = day.plusSeconds(hours * 3600)

    /** A Health Connect client that answers reads with records and aggregations with one slice a day. */
    private fun client(records: List<Record> = emptyList(), stepsPerDay: List<Long> = emptyList(), metric: AggregateMetric<Long> = StepsRecord.COUNT_TOTAL) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HealthConnectClient::class.java)) { _, method, _ ->
            when (method.name) {
                "readRecords" -> ReadRecordsResponse(records, null)
                "aggregateGroupByDuration" -> stepsPerDay.mapIndexed { i, steps ->
                    val result = AggregationResult(mapOf(metric.metricKey to steps), emptyMap(), emptySet())
                    // Slice i spans hours 24i to 24i + 24, so the i-th value is day i of the week.
                    AggregationResultGroupedByDuration(result, at(24L * i), at(24L * i + 24), ZoneOffset.UTC)
                }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as HealthConnectClient

    /**
     * Each session is a manual entry in UTC running from fromHour to toHour.
     */
    private fun sleep(fromHour: Long, toHour: Long) =
        SleepSessionRecord(at(fromHour), ZoneOffset.UTC, at(toHour), ZoneOffset.UTC, Metadata.manualEntry())

    private fun vo2(hour: Long, value: Double) = Vo2MaxRecord(at(hour), ZoneOffset.UTC, Metadata.manualEntry(), value)

    @Test
    fun stepsTakeTheFirstDayDailyAndTheTruncatedMeanOfDaysWithStepsOtherwise() = runBlocking {
        val days = client(stepsPerDay = listOf(1000, 0, 2000, 2500))
        // DAILY takes the first slice, 1000.
        assertEquals(1000, WearableHelper.loadUserSteps(days, week, CheckInType.DAILY))
        // WEEKLY averages only days with steps: (1000 + 2000 + 2500) / 3 = 1833.33, truncated to
        // 1833. Counting the zero day would give 1375.
        assertEquals(1833, WearableHelper.loadUserSteps(days, week, CheckInType.WEEKLY))
    }

    @Test
    fun sleepIsSummedDailyAndWeeklyDividedByTheNightsWithSleep() = runBlocking {
        val nights = client(listOf(sleep(-2, 6), sleep(13, 14), sleep(23, 30)))
        // Session lengths add up in minutes: 8 h = 480, 1 h = 60 and 7 h = 420, for 960 in total.
        assertEquals(480L + 420 + 60, WearableHelper.loadUserWearableSleepTimeData(nights, week, CheckInType.DAILY))
        // the first session starts on 3 March (UTC), the others on the 4th: two nights
        assertEquals((480L + 420 + 60) / 2, WearableHelper.loadUserWearableSleepTimeData(nights, week, CheckInType.WEEKLY))
    }

    @Test
    fun vo2MaxAndHrvAreTheMeanDailyAndTheMeanOfDayAveragesOtherwise() = runBlocking {
        val readings = client(listOf(vo2(8, 40.0), vo2(9, 42.0), vo2(32, 44.0)))
        // DAILY is the plain mean (40 + 42 + 44) / 3 = 42. Hour 32 falls on the next day, so
        // WEEKLY averages the day means 41 and 44, giving 42.5.
        assertEquals(42.0, WearableHelper.loadUserVO2Max(readings, week, CheckInType.DAILY), 0.001)
        assertEquals((41.0 + 44.0) / 2, WearableHelper.loadUserVO2Max(readings, week, CheckInType.WEEKLY), 0.001)
        val hrv = client(listOf(8L to 40.0, 9L to 60.0, 32L to 30.0).map { (h, ms) -> HeartRateVariabilityRmssdRecord(at(h), ZoneOffset.UTC, ms, Metadata.manualEntry()) })
        // HRV follows the same rule: 40 and 60 on the first day average 50, the next day has 30,
        // and the result is 40.
        assertEquals((50.0 + 30.0) / 2, WearableHelper.loadUserRestingHeartRateVariability(hrv, week, CheckInType.WEEKLY), 0.001)
    }

    @Test
    fun walkingHeartRateIsTheMeanOfTheWalksAndActiveCaloriesTheSumOfTheRecords() = runBlocking {
        val walks = listOf(8L, 18L).map { ExerciseSessionRecord(at(it), ZoneOffset.UTC, at(it + 1), ZoneOffset.UTC, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_WALKING, exerciseRoute = null) }
        // Walking heart rate comes from the BPM_AVG aggregate of the walks, here one slice of 110.
        assertEquals(110L, WearableHelper.loadUserWalkingHeartRate(client(walks, listOf(110), HeartRateRecord.BPM_AVG), week, CheckInType.DAILY))
        val burns = listOf(8L to 120.0, 18L to 80.0).map { (h, kcal) -> ActiveCaloriesBurnedRecord(at(h), ZoneOffset.UTC, at(h + 1), ZoneOffset.UTC, Energy.kilocalories(kcal), Metadata.manualEntry()) }
        // The calories are summed, 120 + 80, and returned as the string "200.0".
        assertEquals("200.0", WearableHelper.loadActiveCaloriesBurned(client(burns), week))
    }

    @Test
    fun sleepConsistencyComparesTheClockTimesOfNightsOnDifferentDates() = runBlocking {
        // bedtimes 22:00 and 00:00 (variance 1 h²), wake-ups 06:00 and 07:00 (0.25 h²), three days apart
        assertEquals(4.0, WearableHelper.loadUserSleepConsistency(client(listOf(sleep(-2, 6), sleep(72, 79))), week), 0.001)
    }
}

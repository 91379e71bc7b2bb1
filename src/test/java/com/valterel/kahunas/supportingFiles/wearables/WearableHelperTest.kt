package com.valterel.kahunas.supportingFiles.wearables

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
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
    private val week = TimeRangeFilter.between(day, day.plusSeconds(7 * 86_400L))

    private fun at(hours: Long) = day.plusSeconds(hours * 3600)

    /** A Health Connect client that answers reads with records and aggregations with one slice a day. */
    private fun client(records: List<Record> = emptyList(), stepsPerDay: List<Long> = emptyList()) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HealthConnectClient::class.java)) { _, method, _ ->
            when (method.name) {
                "readRecords" -> ReadRecordsResponse(records, null)
                "aggregateGroupByDuration" -> stepsPerDay.mapIndexed { i, steps ->
                    val result = AggregationResult(mapOf(StepsRecord.COUNT_TOTAL.metricKey to steps), emptyMap(), emptySet())
                    AggregationResultGroupedByDuration(result, at(24L * i), at(24L * i + 24), ZoneOffset.UTC)
                }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as HealthConnectClient

    private fun sleep(fromHour: Long, toHour: Long) =
        SleepSessionRecord(at(fromHour), ZoneOffset.UTC, at(toHour), ZoneOffset.UTC, Metadata.manualEntry())

    private fun vo2(hour: Long, value: Double) = Vo2MaxRecord(at(hour), ZoneOffset.UTC, Metadata.manualEntry(), value)

    @Test
    fun stepsTakeTheFirstDayDailyAndTheTruncatedMeanOfDaysWithStepsOtherwise() = runBlocking {
        val days = client(stepsPerDay = listOf(1000, 0, 2000, 2500))
        assertEquals(1000, WearableHelper.loadUserSteps(days, week, CheckInType.DAILY))
        assertEquals(1833, WearableHelper.loadUserSteps(days, week, CheckInType.WEEKLY))
    }

    @Test
    fun sleepIsSummedDailyAndWeeklyDividedByTheNightsWithSleep() = runBlocking {
        val nights = client(listOf(sleep(-2, 6), sleep(13, 14), sleep(23, 30)))
        assertEquals(480L + 420 + 60, WearableHelper.loadUserWearableSleepTimeData(nights, week, CheckInType.DAILY))
        // the first session starts on 3 March (UTC), the others on the 4th: two nights
        assertEquals((480L + 420 + 60) / 2, WearableHelper.loadUserWearableSleepTimeData(nights, week, CheckInType.WEEKLY))
    }

    @Test
    fun vo2MaxIsTheMeanDailyAndTheSumOfDayTotalsOverTheDaysOtherwise() = runBlocking {
        val readings = client(listOf(vo2(8, 40.0), vo2(9, 42.0), vo2(32, 44.0)))
        assertEquals(42.0, WearableHelper.loadUserVO2Max(readings, week, CheckInType.DAILY), 0.001)
        assertEquals((82.0 + 44.0) / 2, WearableHelper.loadUserVO2Max(readings, week, CheckInType.WEEKLY), 0.001)
    }
}

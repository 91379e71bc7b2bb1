/*
 * Reads health metrics from Health Connect for a time range chosen by the caller and reduces each
 * one to a single number or string for a check-in. Every loader takes the client and a
 * TimeRangeFilter. Each either reads raw records with readRecords or asks aggregateGroupByDuration
 * for one-day slices. Loaders that take a CheckInType use DAILY to read one slice or combine all
 * records, and use the other types to average over days that have data. No state is shared between
 * calls. Most loaders log failures and return a zero default, which isValidValue recognises, and
 * two helpers format minute and millisecond counts as HH:mm text.
 */
package com.valterel.kahunas.supportingFiles.wearables

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.valterel.kahunas.supportingFiles.Extensions.checkForNAN
import android.util.Log
import java.time.Duration
import java.time.ZoneOffset

/**
 * Stateless singleton. Every loader is a suspend function, so callers must run it from a
 * coroutine, and each call makes its own requests to the client.
 */
object WearableHelper {
    /**
     * Tag for the error logs in the try/catch blocks. The two debug logs for empty blood pressure
     * and glucose ranges use their own tags instead.
     */
    private const val TAG = "HealthConnect"

    /**
     * Returns the weight in kilograms from the last record in the response. With the request's
     * default ascending order, that is the latest weight in the range. It returns 0.0 when there
     * are no records or the read throws.
     */
    suspend fun loadUserWeight(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter
    ): Double {
        return try {
            val response = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    WeightRecord::class,
                    timeRangeFilter
                )
            )
            // The missing case becomes 0.0 before checkForNAN, so that helper always receives a
            // Double.
            val weight = (response.records.lastOrNull()
                ?.weight?.inKilograms ?: 0.0).checkForNAN()
            weight
        } catch (e: Exception) {
            Log.e(TAG, "Error reading weight data: ${e.localizedMessage}")
            0.0
        }
    }

    /**
     * Totals step counts per one-day slice. DAILY returns the first slice's total. Every other
     * CheckInType returns the integer mean over slices with a non-zero count, so days without
     * steps don't pull the mean down. For example, slices of 4001, 0 and 6000 steps give 10001 / 2
     * = 5000.
     */
    suspend fun loadUserSteps(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Int {
        return try {
            // Slices are laid out from the filter's start time in one-day steps, so slice
            // boundaries follow the start instant rather than calendar midnight.
            val response = healthConnectClient.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = timeRangeFilter,
                    timeRangeSlicer = Duration.ofDays(1)
                )
            )

            when (checkInType) {
                // Only the first slice is read, so a DAILY range longer than a day ignores the
                // later slices. An empty response gives 0.
                CheckInType.DAILY -> response.firstOrNull()?.result?.get(StepsRecord.COUNT_TOTAL)
                    ?.toInt() ?: 0

                else -> {
                    // Filter out entries with zero or missing data
                    val validResponse = response.filter {
                        // COUNT_TOTAL is a Long that toInt narrows before the zero test, and the
                        // sum below uses the same narrowing.
                        it.result?.get(StepsRecord.COUNT_TOTAL)?.toInt() != null &&
                            it.result?.get(StepsRecord.COUNT_TOTAL)?.toInt() != 0
                    }

                    // Calculate the sum of steps for valid days
                    val sumSteps = validResponse.sumOf { it.result?.get(StepsRecord.COUNT_TOTAL)?.toInt() ?: 0 }

                    // Calculate the number of valid days
                    val numberOfValidDays = validResponse.size

                    // Calculate the average steps for valid days
                    val averageSteps = if (numberOfValidDays > 0) sumSteps / numberOfValidDays else 0

                    averageSteps
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading steps data: ${e.localizedMessage}")
            0
        }
    }

    /**
     * Uses the same slicing and averaging as loadUserSteps, applied to total exercise session time
     * in whole minutes.
     */
    suspend fun loadUserExerciseMinutes(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType,
    ): Long {
        return try {
            val response = healthConnectClient.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    setOf(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL),
                    timeRangeFilter,
                    Duration.ofDays(1)
                )
            )

            when (checkInType) {
                // Duration.toMinutes drops leftover seconds, so a first slice holding 59 seconds
                // of exercise reports 0.
                CheckInType.DAILY -> response.firstOrNull()?.result?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)
                    ?.toMinutes() ?: 0L

                else -> {
                    // Filter out entries with zero or missing data
                    val validResponse =
                        response.filter {
                            // The zero test is on whole minutes, so a day with under a minute of
                            // exercise is left out of both the sum and the day count. For example,
                            // 30, 0 and 45 minutes give 75 / 2 = 37 by Long division.
                            it.result?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMinutes() != null &&
                                it.result?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMinutes() != 0L
                        }

                    // Calculate the sum of exercise minutes for valid days
                    val sumMinutes = validResponse.sumOf {
                        it.result?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMinutes()
                            ?: 0L
                    }

                    // Calculate the number of valid days
                    val numberOfValidDays = validResponse.size

                    // Calculate the average exercise minutes for valid days
                    val averageMinutes =
                        if (numberOfValidDays > 0) sumMinutes / numberOfValidDays else 0L

                    averageMinutes
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading exercise data: ${e.localizedMessage}")
            0L
        }
    }

    /**
     * Returns distance in metres. DAILY gives the first one-day slice's total, and other types
     * give the mean over non-zero days. Both results pass through checkForNAN at the end.
     */
    suspend fun loadUserDistance(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Double {
        return try {
            val response = healthConnectClient.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                    timeRangeFilter = timeRangeFilter,
                    timeRangeSlicer = Duration.ofDays(1)
                )
            )

            val distance = when (checkInType) {
                CheckInType.DAILY -> {
                    // Distance in meters of the first day, or 0.0 when missing
                    response.firstOrNull()?.result?.get(DistanceRecord.DISTANCE_TOTAL)
                        ?.inMeters ?: 0.0
                }

                else -> {
                    // Filter out entries with zero or missing data
                    val validResponse = response.filter {
                        // A day is kept only when its metres are present and not exactly 0.0. For
                        // example, 2000.0, 0.0 and 3000.0 give 5000.0 / 2 = 2500.0.
                        it.result?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters != null &&
                            it.result?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters != 0.0
                    }

                    // Calculate the sum of distances in meters for valid days
                    val sumDistance = validResponse.sumOf { it.result?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters ?: 0.0 }

                    // Calculate the number of valid days
                    val numberOfValidDays = validResponse.size

                    // Calculate the average distance in meters for valid days
                    val averageDistance = if (numberOfValidDays > 0) sumDistance / numberOfValidDays else 0.0

                    averageDistance
                }
            }
            // Both branches reach checkForNAN. The averaging branch guards its day count, so it
            // never divides by zero.
            distance.checkForNAN()
        } catch (e: Exception) {
            Log.e(TAG, "Error reading distance data: ${e.localizedMessage}")
            0.0
        }
    }

    /**
     * Averages the percentage value of every oxygen saturation record in the range and returns it
     * as Double text, so 96 and 98 give "97.0". No records, or a failed read, give "0.0", which
     * isValidValue reports as invalid.
     */
    suspend fun loadUserBloodOxygen(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        return try {
            val response = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    OxygenSaturationRecord::class,
                    timeRangeFilter
                )
            )

            // There is no day slicing here, so every record weighs the same. A day with many
            // readings therefore counts for more than a day with few.
            val bloodOxygenValues = response.records.map { it.percentage.value }

            val averageBloodOxygen = if (bloodOxygenValues.isNotEmpty()) {
                bloodOxygenValues.average().toString()
            } else {
                "0.0"
            }
            averageBloodOxygen
        } catch (e: Exception) {
            Log.e(TAG, "Error reading blood oxygen data: ${e.localizedMessage}")
            "0.0"
        }
    }

    /**
     * Returns sleep minutes from session records grouped by the UTC date of their start. DAILY
     * sums every session, WEEKLY divides that sum by the number of distinct start dates, and any
     * other CheckInType returns 0. For example, 420 and 60 minutes starting on one date plus 480
     * on the next give 960 for DAILY and 960 / 2 = 480 for WEEKLY.
     */
    suspend fun loadUserWearableSleepTimeData(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Long {
        return try {
            // Read the sleep sessions within the given time range
            val sleepSessionRecords = healthConnectClient.readRecords(
                ReadRecordsRequest(SleepSessionRecord::class, timeRangeFilter)
            ).records

            // Group sleep sessions by their UTC start date
            val groupedRecords = sleepSessionRecords.groupBy {
                // A session that starts before UTC midnight and ends after it counts only toward
                // its start date.
                it.startTime.atZone(ZoneOffset.UTC).toLocalDate()
            }

            // Each session is cut to whole minutes before it is added, so leftover seconds are
            // lost per session, not once on the total.
            var totalDuration = 0L

            // Aggregate based on the check-in type
            when (checkInType) {
                // The grouping plays no part in this branch: every session in the range is added,
                // whatever its date.
                CheckInType.DAILY -> {
                    // Sum the durations for all sessions
                    groupedRecords.values.forEach { sessions ->
                        sessions.forEach { session ->
                            totalDuration += Duration.between(
                                session.startTime, session.endTime
                            ).toMinutes()
                        }
                    }
                }

                CheckInType.WEEKLY -> {
                    // Calculate the total duration and the number of days
                    groupedRecords.values.forEach { sessions ->
                        sessions.forEach { session ->
                            totalDuration += Duration.between(
                                session.startTime, session.endTime
                            ).toMinutes()
                        }
                    }

                    // Calculate the average duration per day
                    if (groupedRecords.isNotEmpty()) {
                        // This is Long division, so the per-day mean rounds toward zero.
                        totalDuration /= groupedRecords.size
                    }
                }

                else -> {}
            }
            totalDuration
        } catch (e: Exception) {
            Log.e(TAG, "Failed to aggregate sleep time data: ${e.message}")
            0L
        }
    }

    /**
     * Returns total calories burned in kilocalories from one-day slices. Unlike the steps and
     * distance loaders, DAILY adds every slice instead of reading only the first, so a DAILY range
     * that spans two slices returns both combined. Other types average the non-zero days.
     */
    suspend fun loadUserWearableEnergyData(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Double {
        return try {
            val response = healthConnectClient.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    metrics = setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                    timeRangeFilter = timeRangeFilter,
                    timeRangeSlicer = Duration.ofDays(1)
                )
            )

            val energy = when (checkInType) {
                CheckInType.DAILY -> {
                    // Example: slices of 2100.5 and 300.0 kcal give 2400.5, and a slice missing
                    // the metric adds 0.0.
                    val totalCaloriesBurned = response.sumOf { aggregationResult ->
                        // Missing values count as zero
                        aggregationResult?.result?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)
                            ?.inKilocalories ?: 0.0
                    }

                    // Return the total energy burned
                    totalCaloriesBurned
                }

                else -> {
                    // Filter out entries with zero or missing data
                    val validResponse =
                        response.filter {
                            // For non-daily types, slices of 2200.0, 0.0 and 2400.0 kcal keep two
                            // days and give 4600.0 / 2 = 2300.0.
                            it.result?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories != null &&
                                it.result?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories != 0.0
                        }

                    // Calculate the sum of calories burned for valid days
                    val sumCaloriesBurned =
                        validResponse.sumOf { it.result?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories ?: 0.0 }

                    // Calculate the number of valid days
                    val numberOfValidDays = validResponse.size

                    // Calculate the average calories burned for valid days
                    val averageCaloriesBurned =
                        if (numberOfValidDays > 0) sumCaloriesBurned / numberOfValidDays else 0.0

                    averageCaloriesBurned
                }
            }
            // checkForNAN receives the result of either branch before it is returned.
            energy.checkForNAN()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to aggregate energy data: ${e.message}")
            0.0
        }
    }

    /**
     * Averages resting heart rate from one-day slices. BPM_MIN and BPM_MAX are requested, but only
     * BPM_AVG is read. DAILY returns the first slice's average. Other types return the integer
     * mean of the non-zero slice averages, so 58, 62 and 61 give 181 / 3 = 60.
     */
    suspend fun loadUserRestingHeartRate(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Int {
        return try {
            val response = healthConnectClient.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    metrics = setOf(
                        RestingHeartRateRecord.BPM_MIN,
                        RestingHeartRateRecord.BPM_MAX,
                        RestingHeartRateRecord.BPM_AVG
                    ),
                    timeRangeFilter = timeRangeFilter,
                    timeRangeSlicer = Duration.ofDays(1)
                )
            )

            when (checkInType) {
                CheckInType.DAILY -> {
                    // BPM_AVG is a Long metric, narrowed here with toInt. A missing first slice
                    // gives 0.
                    response.firstOrNull()?.result?.get(RestingHeartRateRecord.BPM_AVG)?.toInt()
                        ?: 0
                }

                else -> {
                    // Filter out entries with zero or missing data
                    val validResponse =
                        response.filter {
                            // A day is dropped when BPM_AVG is missing or narrows to 0.
                            it.result?.get(RestingHeartRateRecord.BPM_AVG)?.toInt() != null &&
                                it.result?.get(RestingHeartRateRecord.BPM_AVG)?.toInt() != 0
                        }

                    // Calculate the sum of resting heart rates for valid days
                    val sumHeartRates = validResponse.sumOf {
                        it.result?.get(RestingHeartRateRecord.BPM_AVG)?.toInt() ?: 0
                    }

                    // Calculate the number of valid days
                    val numberOfValidDays = validResponse.size

                    // Calculate the average resting heart rate for valid days
                    val averageHeartRate =
                        if (numberOfValidDays > 0) sumHeartRates / numberOfValidDays else 0

                    averageHeartRate
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserRestingHeartRate: ${e.message}")
            0
        }
    }

    /**
     * Averages systolic and diastolic mmHg over all records in the range. It returns them as
     * "systolic/diastolic" built from Double text, so 120/80 and 130/90 give "125.0/85.0". With no
     * records it returns "0". There is no try/catch here, so an exception from readRecords reaches
     * the caller.
     */
    suspend fun loadUserBloodPressure(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter
    ): String {
        val bloodPressureRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                BloodPressureRecord::class,
                timeRangeFilter
            )
        ).records

        var totalSystolic = 0.0
        var totalDiastolic = 0.0
        // One count serves both sums, so each average is taken over the same readings.
        var count = 0

        for (record in bloodPressureRecords) {
            // Sum up the systolic and diastolic values
            totalSystolic += record.systolic.inMillimetersOfMercury
            totalDiastolic += record.diastolic.inMillimetersOfMercury
            count++
        }

        // Calculate average if there are records
        return if (count > 0) {
            val averageSystolic = totalSystolic / count
            val averageDiastolic = totalDiastolic / count
            "$averageSystolic/$averageDiastolic"
        } else {
            // Logged under its own tag rather than TAG. The empty result is "0", unlike the "0.0"
            // that the oxygen and glucose loaders return, and isValidValue rejects both.
            Log.d("AverageBloodPressure", "No blood pressure records found in the last 24 hours")
            "0"
        }
    }

    /**
     * Averages blood glucose levels in mmol/L over every record in the range and returns the mean
     * as Double text, so 5.0 and 6.0 give "5.5". No records, or a failure, give "0.0".
     */
    suspend fun loadUserBloodGlucose(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        return try {
            // Request records from the HealthConnect client
            val response = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    BloodGlucoseRecord::class,
                    timeRangeFilter
                )
            )

            // Sum up the blood glucose values and count records
            var totalGlucose = 0.0
            var count = 0

            // Each record adds its level once, so count always ends equal to the number of
            // records.
            response.records.forEach { record ->
                totalGlucose += record.level.inMillimolesPerLiter
                count++
            }

            // Calculate the average if there are records, otherwise return a default value
            if (count > 0) {
                (totalGlucose / count).toString()
            } else {
                Log.d("AverageBloodGlucose", "No blood glucose records found for yesterday")
                "0.0"
            }
        } catch (e: Exception) {
            // Handle any exceptions that may occur
            Log.e(TAG, "Failed to loadUserBloodGlucose: ${e.message}")
            "0.0"
        }
    }

    /**
     * Returns the first basal metabolic rate record's value in watts as text, or "0" when there is
     * none. With the default ascending order, this is the earliest record in the range. Read
     * errors are not caught here.
     */
    suspend fun loadBasalMetabolicRate(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        val basalMetabolicRateRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                BasalMetabolicRateRecord::class,
                timeRangeFilter
            )
        ).records

        // Nothing is averaged: any later records in the range are ignored.
        return basalMetabolicRateRecords.firstOrNull()?.basalMetabolicRate?.inWatts?.toString() ?: "0"
    }

    suspend fun loadActiveCaloriesBurned(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        // The records read here are active calories; every record in the range is added up.
        val activeCaloriesBurnedRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                ActiveCaloriesBurnedRecord::class,
                timeRangeFilter
            )
        ).records

        // takeIf turns an empty list into null, so the result is "0" rather than the "0.0" that
        // sumOf over nothing would print. Records of 120.5 and 79.5 kcal give "200.0".
        return activeCaloriesBurnedRecords.takeIf { it.isNotEmpty() }?.sumOf { it.energy.inKilocalories }?.toString() ?: "0"
    }

    /**
     * Returns the first body fat record's percentage value as text, or "0" when the range has
     * none. Read errors propagate to the caller.
     */
    suspend fun loadBodyFat(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        val bodyFatRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                BodyFatRecord::class,
                timeRangeFilter
            )
        ).records

        return bodyFatRecords.firstOrNull()?.percentage?.value?.toString() ?: "0"
    }

    /**
     * Follows the same first-record pattern as loadBodyFat and returns body water mass in
     * kilograms as text.
     */
    suspend fun loadBodyWaterMass(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        val bodyWaterMassRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                BodyWaterMassRecord::class,
                timeRangeFilter
            )
        ).records

        return bodyWaterMassRecords.firstOrNull()?.mass?.inKilograms?.toString() ?: "0"
    }

    /**
     * Follows the same first-record pattern as loadBodyFat and returns lean body mass in kilograms
     * as text.
     */
    suspend fun loadBodyLeanBodyMass(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        val leanBodyMassRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                LeanBodyMassRecord::class,
                timeRangeFilter
            )
        ).records

        return leanBodyMassRecords.firstOrNull()?.mass?.inKilograms?.toString() ?: "0"
    }

    /**
     * Follows the same first-record pattern as loadBodyFat and returns bone mass in kilograms as
     * text.
     */
    suspend fun loadBoneMass(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        val boneMassRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                BoneMassRecord::class,
                timeRangeFilter
            )
        ).records

        return boneMassRecords.firstOrNull()?.mass?.inKilograms?.toString() ?: "0"
    }

    /**
     * Returns the first height record converted to inches as text, so 1.80 m gives about 70.87. It
     * returns "0" when there is none.
     */
    suspend fun loadBodyHeight(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        val bodyHeightRecords = healthConnectClient.readRecords(
            ReadRecordsRequest(
                HeightRecord::class,
                timeRangeFilter
            )
        ).records

        return bodyHeightRecords.firstOrNull()?.height?.inInches?.toString() ?: "0"
    }

    /**
     * Always returns "0" without using the client or the range, so isValidValue always reports its
     * result as invalid.
     */
    suspend fun loadBodyTemperature(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        //Not using this data type
        return "0"
    }

    /**
     * Always returns "0" without reading anything, just as loadBodyTemperature does.
     */
    suspend fun loadBasalBodyTemperature(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
    ): String {
        //Not using this data type
        return "0"
    }

    /**
     * Returns heart rate variability RMSSD in milliseconds. DAILY averages every record in the
     * range. Other types drop non-positive readings, average each UTC date, then average those
     * daily means, so each day weighs the same however many readings it has.
     */
    suspend fun loadUserRestingHeartRateVariability(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Double {
        return try {
            val response = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    HeartRateVariabilityRmssdRecord::class,
                    timeRangeFilter
                )
            )

            when (checkInType) {
                CheckInType.DAILY -> {
                    // sumOf gives a Double and size is an Int, so with no records this is 0.0 / 0,
                    // which is NaN, and checkForNAN receives that value.
                    val averageHrvMillis = response.records.sumOf {
                        it.heartRateVariabilityMillis
                    } / response.records.size

                    averageHrvMillis.checkForNAN()
                }

                else -> {
                    // Filter out entries with zero or missing data
                    val validResponse = response.records.filter { it.heartRateVariabilityMillis > 0.0 }

                    // Calculate HRV daily averages and store in a map
                    val dailyHrvAverages = validResponse.groupBy {
                        // A reading is placed on its UTC date, not the device's local date, so a
                        // late-evening reading can land on the next day.
                        it.time.atZone(ZoneOffset.UTC).toLocalDate().toString()
                    }.mapValues { (_, records) ->
                        records.sumOf { it.heartRateVariabilityMillis } / records.size
                    }

                    // Non-daily check-ins return the mean of the daily averages.
                    val weeklyHrvAverage = (dailyHrvAverages.values.sum() / dailyHrvAverages.size).checkForNAN()

                    weeklyHrvAverage
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserRestingHeartRateVariability: ${e.message}")
            0.0
        }
    }

    /**
     * Returns breaths per minute from respiratory rate records, dropping non-positive rates and
     * averaging the rest per UTC date. DAILY returns the first date's mean, WEEKLY returns the
     * mean of the daily means, and any other CheckInType returns 0.0.
     */
    suspend fun loadUserRespiratoryRate(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Double {
        return try {
            val response = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    RespiratoryRateRecord::class,
                    timeRangeFilter
                )
            )

            // Filter out entries with zero or missing data
            val validResponse = response.records.filter { it.rate > 0.0 }

            // Calculate daily respiratory rate averages and store in a map
            val dailyRespiratoryRateAverages = validResponse.groupBy {
                // groupBy keeps first-seen order, so the first key is the date of the first record
                // in the response.
                it.time.atZone(ZoneOffset.UTC).toLocalDate().toString()
            }.mapValues { (_, records) ->
                records.sumOf { it.rate } / records.size
            }

            when (checkInType) {
                // This path doesn't call checkForNAN: an empty map falls back to 0.0 instead.
                CheckInType.DAILY -> {
                    // Get daily average
                    dailyRespiratoryRateAverages.values.firstOrNull() ?: 0.0
                }

                CheckInType.WEEKLY -> {
                    // Calculate weekly average
                    val weeklyRespiratoryRateAverage =
                        dailyRespiratoryRateAverages.values.sum() / dailyRespiratoryRateAverages.size

                    // Example: 14.0 and 16.0 on one date plus 15.0 on the next give (15.0 + 15.0)
                    // / 2 = 15.0. With no valid readings, the division is 0.0 / 0, which is NaN.
                    weeklyRespiratoryRateAverage.checkForNAN()
                }
                else -> {
                    0.0
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserRespiratoryRate: ${e.message}")
            0.0
        }
    }

    /**
     * Adds the minutes of every deep sleep stage across all sleep sessions in the range. Each
     * stage is cut to whole minutes before it is added, so a stage of 5,459,000 ms counts as 90
     * minutes.
     */
    suspend fun loadUserSleepRestful(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter
    ): Int {
        return try {
            val records = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    timeRangeFilter
                )
            ).records

            // A session with no stages, or with none of the deep type, adds 0 to the total.
            records.sumOf { session ->
                session.stages.filter { it.stage == SleepSessionRecord.STAGE_TYPE_DEEP }
                    .sumOf { stage ->
                        ((stage.endTime.toEpochMilli() - stage.startTime.toEpochMilli()) / 1000 / 60).toInt()
                    }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserSleepRestful: ${e.message}")
            0
        }
    }

    /**
     * Works as loadUserSleepRestful does, but totals light sleep stages instead of deep ones.
     */
    suspend fun loadUserSleepLight(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter
    ): Int {
        return try {
            val records = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    timeRangeFilter
                )
            ).records

            records.sumOf { session ->
                session.stages.filter { it.stage == SleepSessionRecord.STAGE_TYPE_LIGHT }
                    .sumOf { stage ->
                        ((stage.endTime.toEpochMilli() - stage.startTime.toEpochMilli()) / 1000 / 60).toInt()
                    }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserSleepLight: ${e.message}")
            0
        }
    }

    /**
     * Works as loadUserSleepRestful does, but totals REM sleep stages instead of deep ones.
     */
    suspend fun loadUserSleepRem(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter
    ): Int {
        return try {
            val records = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    timeRangeFilter
                )
            ).records

            records.sumOf { session ->
                session.stages.filter { it.stage == SleepSessionRecord.STAGE_TYPE_REM }
                    .sumOf { stage ->
                        ((stage.endTime.toEpochMilli() - stage.startTime.toEpochMilli()) / 1000 / 60).toInt()
                    }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserSleepLight: ${e.message}")
            0
        }
    }

    /**
     * Compares how widely sleep start times spread with how widely end times spread, as the ratio
     * of their population variances. A result above 1 means bedtimes vary more than wake times.
     * One session, or sessions that all end at the same clock time, make the end variance 0.0, so
     * the division gives NaN or Infinity before checkForNAN.
     */
    suspend fun loadUserSleepConsistency(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter
    ): Double {
        return try {
            // Fetch sleep records for the given time range
            val response = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    timeRangeFilter
                )
            )

            // Extract sleep start and end times
            val sleepRecords = response.records
            // Start and end times come from the same list in the same order, so both variances are
            // computed over the same sessions. Each is the local clock time in seconds counted from
            // noon, so nights on different dates compare and a bedtime around midnight stays whole.
            val startTimes = sleepRecords.map {
                // A session without a start offset is read as UTC. For example, 23:30 shifts to
                // 11:30, or 41,400 s, and 00:30 shifts to 12:30, or 45,000 s, so the two sit 3,600
                // s apart instead of nearly a day.
                it.startTime.atOffset(it.startZoneOffset ?: ZoneOffset.UTC).toLocalTime().minusHours(12).toSecondOfDay()
            }
            val endTimes = sleepRecords.map {
                // End times use the session's end offset, falling back to UTC in the same way as
                // start times.
                it.endTime.atOffset(it.endZoneOffset ?: ZoneOffset.UTC).toLocalTime().minusHours(12).toSecondOfDay()
            }

            // Calculate the variance of sleep start and end times
            val startVariance = if (startTimes.isNotEmpty()) {
                val meanStart = startTimes.average()
                // This is the population variance of those seconds, so its units are seconds
                // squared. A single session gives 0.0 here, because it is its own mean.
                startTimes.sumOf { (it - meanStart) * (it - meanStart) } / startTimes.size
            } else {
                0.0
            }

            val endVariance = if (endTimes.isNotEmpty()) {
                val meanEnd = endTimes.average()
                endTimes.sumOf { (it - meanEnd) * (it - meanEnd) } / endTimes.size
            } else {
                0.0
            }

            // Calculate consistency score
            val consistencyScore = startVariance / endVariance

            // Example: starts at 41,400 and 45,000 s have a mean of 43,200 and a variance of
            // 3,240,000. Ends at those same two values give the same variance, so the score is
            // 1.0.
            consistencyScore.checkForNAN()

        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserSleepConsistency: ${e.message}")
            0.0
        }
    }

    /**
     * Returns floors climbed per one-day slice, where the metric is already a Double. DAILY
     * returns the first slice, and other types return the mean over non-zero slices, so 10.0, 0.0
     * and 14.0 give 12.0.
     */
    suspend fun loadUserFlightsClimbed(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Double {
        return try {
            val response = healthConnectClient.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    metrics = setOf(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
                    timeRangeFilter = timeRangeFilter,
                    timeRangeSlicer = Duration.ofDays(1)
                )
            )

            val flightsClimbed = when (checkInType) {
                CheckInType.DAILY -> {
                    // Get daily flights climbed
                    val dailyFlightsClimbedTotal = response.firstOrNull()?.result?.get(
                        FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL
                    ) ?: 0.0

                    dailyFlightsClimbedTotal
                }

                else -> {
                    // Filter out entries with zero or missing data
                    val validResponse =
                        response.filter {
                            it.result?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL) != null &&
                                it.result?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL) != 0.0
                        }

                    // Calculate the sum of flights climbed for valid days
                    val sumFlightsClimbed =
                        validResponse.sumOf { it.result?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL) ?: 0.0 }

                    // Calculate the number of valid days
                    val numberOfValidDays = validResponse.size

                    // Calculate the average flights climbed for valid days
                    val averageFlightsClimbed =
                        if (numberOfValidDays > 0) sumFlightsClimbed / numberOfValidDays else 0.0

                    averageFlightsClimbed
                }
            }
            flightsClimbed.checkForNAN()

        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserFlightsClimbed: ${e.message}")
            0.0
        }
    }

    /**
     * Returns VO2 max in millilitres per minute per kilogram. DAILY averages every record in the
     * range, and no records give 0.0 / 0 before checkForNAN. Other types drop non-positive
     * readings and average per UTC date first.
     */
    suspend fun loadUserVO2Max(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType,
    ): Double {
        return try {
            val response = healthConnectClient.readRecords(
                ReadRecordsRequest(
                    Vo2MaxRecord::class,
                    timeRangeFilter
                )
            )

            when (checkInType) {
                CheckInType.DAILY -> {
                    val averageVo2Max = response.records.sumOf { it.vo2MillilitersPerMinuteKilogram } / response.records.size
                    averageVo2Max.checkForNAN()
                }

                else -> {
                    val validResponse = response.records.filter { it.vo2MillilitersPerMinuteKilogram > 0.0 }
                    val dailyVO2MaxAverages = validResponse.groupBy {
                        it.time.atZone(ZoneOffset.UTC).toLocalDate().toString()
                    }.mapValues { (_, records) ->
                        records.sumOf { it.vo2MillilitersPerMinuteKilogram } / records.size
                    }
                    // This is the mean of the per-day averages over the UTC days with readings. For
                    // example, 40 and 42 on one day plus 44 on another gives (41 + 44) / 2 = 42.5.
                    val weeklyVO2MaxAverage = dailyVO2MaxAverages.values.sum() / dailyVO2MaxAverages.size
                    weeklyVO2MaxAverage.checkForNAN()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserVO2Max: ${e.message}")
            0.0
        }
    }


    /**
     * Returns the average heart rate during walking sessions. It reads exercise sessions, keeps
     * the walking ones, and makes one heart rate aggregation call per session over that session's
     * own start and end, so client calls grow with the number of sessions. The BPM_AVG values are
     * summed and divided by the count of sessions with data, so 100 and 90 give 95.
     */
    suspend fun loadUserWalkingHeartRate(
        healthConnectClient: HealthConnectClient,
        timeRangeFilter: TimeRangeFilter,
        checkInType: CheckInType
    ): Long {
        return try {
            // Get activity sessions within the given time range
            val exerciseSessionResponse = healthConnectClient.readRecords(
                ReadRecordsRequest(ExerciseSessionRecord::class, timeRangeFilter)
            )

            // Filter the exercise sessions for only "walking" activity
            val walkingSessions = exerciseSessionResponse.records
                .filter { session -> session.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_WALKING }

            // Initialize variables for total heart rate and count of sessions with valid heart rate readings
            var totalHeartRate = 0L
            var sessionsWithData = 0

            // For each walking session, fetch the heart rate data aggregated
            for (session in walkingSessions) {
                // Get the start and end time of the session
                val startTime = session.startTime
                val endTime = session.endTime

                // Define the metrics you want to aggregate for this session (e.g., average heart rate)
                val heartRateMetrics = setOf(
                    HeartRateRecord.BPM_AVG,
                    HeartRateRecord.BPM_MAX,
                    HeartRateRecord.BPM_MIN,
                    HeartRateRecord.MEASUREMENTS_COUNT
                )

                // Aggregate the heart rate data for the specific session time range
                val timeFilter = TimeRangeFilter.between(startTime, endTime)
                // Slices start at the session's own start, so a session shorter than a day yields
                // a single result.
                val response = healthConnectClient.aggregateGroupByDuration(
                    AggregateGroupByDurationRequest(
                        metrics = heartRateMetrics,
                        timeRangeFilter = timeFilter,
                        timeRangeSlicer = Duration.ofDays(1)
                    )
                )

                when (checkInType) {
                    CheckInType.DAILY -> {
                        // Get daily walking heart rate
                        val dailyWalkingHeartRate = response.firstOrNull()?.result?.get(
                            HeartRateRecord.BPM_AVG
                        ) ?: 0L

                        // For DAILY the first slice's average from every walking session is
                        // summed and counted, to be averaged across sessions below.
                        totalHeartRate += dailyWalkingHeartRate
                        // A zero average adds nothing to the total and is not counted, so it
                        // doesn't drag the mean down.
                        if (dailyWalkingHeartRate != 0L) sessionsWithData++
                    }

                    else -> {
                        // Filter out entries with zero or missing data
                        val validResponse = response.filter {
                            it.result?.get(HeartRateRecord.BPM_AVG) != 0L &&
                                it.result?.get(HeartRateRecord.BPM_AVG) != null
                        }

                        // Add each session's heart rate average to the total
                        totalHeartRate += validResponse.sumOf { it.result?.get(HeartRateRecord.BPM_AVG) ?: 0L }

                        // Count the session if it had valid data
                        if (validResponse.isNotEmpty()) {
                            // This counts sessions that returned at least one non-zero slice. A
                            // session spanning two daily slices still adds 1.
                            sessionsWithData++
                        }
                    }
                }
            }

            // Check-ins average the total over the sessions that had data
            if (sessionsWithData > 0) {
                // This is integer division.
                totalHeartRate /= sessionsWithData
            }

            // Returns 0 when no walking session had heart rate data, because the total never moved
            // from 0.
            totalHeartRate
        } catch (e: Exception) {
            Log.e(TAG, "Failed to loadUserWalkingHeartRate: ${e.message}")
            0L
        }
    }

    // Convert minutes to HH:mm format
    fun convertMinutesToHoursMinutes(totalMinutes: Long): String {
        // Example: 135 gives "02:15". Hours are not wrapped at 24, so 1500 gives "25:00".
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return String.format("%02d:%02d", hours, minutes)
    }


    // Convert milliseconds to HH:mm format
    fun convertMillisToHoursAndMinutes(millis: Long): String {
        // Convert milliseconds to seconds
        val totalSeconds = millis / 1000

        // Calculate hours and minutes
        val hours = totalSeconds / 3600
        // Leftover seconds are dropped: 5,459,000 ms is 5459 s, which gives 1 hour and 30 minutes,
        // or "01:30".
        val minutes = (totalSeconds % 3600) / 60

        // Format hours and minutes as HH:mm
        return String.format("%02d:%02d", hours, minutes)
    }

    /**
     * Compares the exact text against zero defaults such as "0" from the first-record loaders and
     * "0.0" from the oxygen and glucose loaders. Any other text, including "0.00" or "0.0/0.0",
     * counts as valid.
     */
    fun isValidValue(value: String): Boolean {
        return when (value) {
            "0", "0L", "0.0" -> false
            else -> true
        }
    }
}

/*
 * Reads a user's health metrics from Health Connect and packs them into a HealthConnectData for a
 * check-in. isHealthConnectAvailable and isHealthConnectSDKAvailable decide whether the platform
 * can be used, and isAllHealthPermissionsGranted relies on both before it asks the client which
 * permissions are granted. getHealthConnectData then calls the WearableHelper loaders over two
 * windows. Most metrics use the caller's start-to-end range, while the sleep metrics use an
 * evening-to-evening window. readStepsByTimeRange is a separate one-shot steps read that returns
 * its result as a Flow.
 */
package com.valterel.kahunas.supportingFiles.wearables

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import java.time.Instant
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

object HealthConnectProvider {
    private fun getHealthConnectClient(context: Context): HealthConnectClient {
        return HealthConnectClient.getOrCreate(context)
    }

    fun isHealthConnectAvailable(context: Context): Boolean {
        return Extensions.isPackageInstalled(context.packageManager, WearableConstants.HEALTH_CONNECT_PACKAGE)
    }

    /**
     * Returns true straight away when the SDK reports SDK_AVAILABLE. For any other status it falls
     * back to checking the installed package, and it returns true only if that package is present
     * and getOrCreate does not throw.
     */
    fun isHealthConnectSDKAvailable(context: Context, packageName: String): Boolean {
        return when (HealthConnectClient.getSdkStatus(context, packageName)) {
            HealthConnectClient.SDK_AVAILABLE -> true
            else -> {
                // Fall back to the installed Health Connect app when the SDK status is not available
                try {
                    if (!isHealthConnectAvailable(context)) {
                        return false
                    }
                    return getHealthConnectClient(context) != null
                } catch (e: Exception) {
                    return false
                }
            }
        }
    }

    /**
     * The availability checks run first, so the permission controller is only reached when both
     * pass. The result is true only if every entry in DataManager.googleHealthConnectPermissions
     * is in the granted set. An empty required list gives true, because all() on an empty
     * collection is true.
     */
    suspend fun isAllHealthPermissionsGranted(context: Context): Boolean {
        if (!isHealthConnectAvailable(context)) return false
        if (!isHealthConnectSDKAvailable(context, context.packageName)) return false

        val healthConnectClient = getHealthConnectClient(context)
        val permissionController = healthConnectClient.permissionController

        // Fetch granted permissions from Health Connect
        val grantedPermissions = permissionController.getGrantedPermissions()

        val requiredPermissions = DataManager.googleHealthConnectPermissions
        return requiredPermissions.all { required -> grantedPermissions.contains(required) }
    }

    suspend fun getHealthConnectData(
        context: Context,
        startTime: ZonedDateTime,
        endTime: ZonedDateTime,
        checkInType: CheckInType
    ): HealthConnectData {
        val healthConnectClient = getHealthConnectClient(context)

        // The sleep window runs from 18:00 on the day before startTime's date to 18:00 on
        // startTime's date, in startTime's own zone. So a startTime of 07:30 on day D gives 18:00
        // on D-1 to 18:00 on D, covering the night before. The time of day on startTime is
        // discarded, so a startTime after 18:00 still ends the window at 18:00 that day.
        val startSleepTimeDateTime = startTime.minusDays(1) // yesterday
            .withHour(18)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)

        val endSleepTimeDateTime = startTime
            .withHour(18)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)

        val sleepTimeRange = TimeRangeFilter.between(startSleepTimeDateTime.toInstant(), endSleepTimeDateTime.toInstant())

        val timeRange = TimeRangeFilter.between(startTime.toInstant(), endTime.toInstant())

        // The loaders are called one after another. The sleep loaders (duration, restful, light,
        // REM, consistency) get sleepTimeRange, and every other loader gets the caller's
        // timeRange. Only some loaders also take checkInType.
        with(WearableHelper) {
        val userStepsData = loadUserSteps(healthConnectClient, timeRange, checkInType)
        val sleepData = loadUserWearableSleepTimeData(healthConnectClient, sleepTimeRange, checkInType)
        val energyData = loadUserWearableEnergyData(healthConnectClient, timeRange, checkInType)
        val weightData = loadUserWeight(healthConnectClient, timeRange)
        val exerciseData = loadUserExerciseMinutes(healthConnectClient, timeRange, checkInType)
        val distanceData = loadUserDistance(healthConnectClient, timeRange, checkInType)
        val bloodOxygenData = loadUserBloodOxygen(healthConnectClient, timeRange)
        val restingHeartRateData = loadUserRestingHeartRate(healthConnectClient, timeRange, checkInType)
        val hrv = loadUserRestingHeartRateVariability(healthConnectClient, timeRange, checkInType)
        val respiratoryRate = loadUserRespiratoryRate(healthConnectClient, timeRange, checkInType)
        val sleepRestful = loadUserSleepRestful(healthConnectClient, sleepTimeRange)
        val sleepLight = loadUserSleepLight(healthConnectClient, sleepTimeRange)
        val flightsClimbed = loadUserFlightsClimbed(healthConnectClient, timeRange, checkInType)
        val vo2Max = loadUserVO2Max(healthConnectClient, timeRange, checkInType)
        val walkingHeartRate = loadUserWalkingHeartRate(healthConnectClient, timeRange, checkInType)
        val bloodGlucose = loadUserBloodGlucose(healthConnectClient, timeRange)
        val bloodPressure = loadUserBloodPressure(healthConnectClient, timeRange)

        val basalMetabolicRate = loadBasalMetabolicRate(healthConnectClient, timeRange)
        val activeCaloriesBurned = loadActiveCaloriesBurned(healthConnectClient, timeRange)
        val bodyFat = loadBodyFat(healthConnectClient, timeRange)
        val bodyWaterMass = loadBodyWaterMass(healthConnectClient, timeRange)
        val leanBodyMass = loadBodyLeanBodyMass(healthConnectClient, timeRange)
        val boneMass = loadBoneMass(healthConnectClient, timeRange)
        val height = loadBodyHeight(healthConnectClient, timeRange)
        val bodyTemperature = loadBodyTemperature(healthConnectClient, timeRange)
        val basalBodyTemperature = loadBasalBodyTemperature(healthConnectClient, timeRange)
        val sleepRem = loadUserSleepRem(healthConnectClient, sleepTimeRange)
        val sleepConsistency = loadUserSleepConsistency(healthConnectClient, sleepTimeRange)


        // breathPerMinute reuses the same value as respiratoryRate.
        return HealthConnectData(
            steps = userStepsData,
            averageSleepMinutes = sleepData,
            totalCalories = energyData,
            weight = weightData,
            totalActiveMinutes = exerciseData,
            totalDistance = distanceData,
            saturation = bloodOxygenData,
            restingHeartRate = restingHeartRateData,
            restingHeartRateVariability = hrv,
            respiratoryRate = respiratoryRate,
            sleepRestful = sleepRestful,
            sleepLight = sleepLight,
            sleepRem = sleepRem,
            sleepConsistency = sleepConsistency,
            breathPerMinute = respiratoryRate,
            recoveryTime = MINUTES_PER_DAY.minus(exerciseData).toInt(),
            flightsClimbed = flightsClimbed,
            vO2Max = vo2Max,
            walkingHeartRate = walkingHeartRate,
            bloodGlucose = bloodGlucose,
            bloodPressure = bloodPressure,
            basalMetabolicRate = basalMetabolicRate,
            caloriesBurned = activeCaloriesBurned,
            bodyFat = bodyFat,
            bodyWaterMass = bodyWaterMass,
            leanBodyMass = leanBodyMass,
            bodyBoneMass = boneMass,
            bodyHeight = height,
            bodyTemperature = bodyTemperature,
            bodyBasalTemperature = basalBodyTemperature,
            sleepStartDateTime = startSleepTimeDateTime.toString(),
            sleepEndDateTime = endSleepTimeDateTime.toString(),
            startDateTime = startTime.toString(),
            endDateTime = endTime.toString()
        )
        }
    }

    /**
     * 24 hours × 60 minutes.
     */
    private const val MINUTES_PER_DAY = 1440L

    /**
     * Makes a single readRecords call for StepsRecord in the given range and wraps its records in
     * a flow that emits exactly once.
     */
    suspend fun readStepsByTimeRange(
        healthConnectClient: HealthConnectClient,
        startTime: Instant,
        endTime: Instant
    ): Flow<List<StepsRecord>> {
        return try {
            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            val response = healthConnectClient.readRecords(request)

            // Emit the records list
            flowOf(response.records)
        } catch (e: Exception) {
            // Any exception becomes an empty list, so callers cannot tell a failed read apart from
            // a range that holds no step records.
            flowOf(emptyList()) // Handle exceptions by returning an empty list
        }
    }
}

/*
 * Turns one HealthConnectData snapshot into the HealthDataRequestBody that is sent to the server.
 * mapToDomainModel first has getHealthDataRecords turn the snapshot into a flat list of typed
 * Records. It then reads the current user from a new DataManager and wraps those records with the
 * user's identity, name, weight and height, plus the saved server key and the app version. Nothing
 * is filtered or rescaled: each metric is either stringified or passed as is, and paired with a
 * fixed unit label. Any unit conversion therefore has to happen before the snapshot gets here.
 */
package com.valterel.kahunas.data.mapper

import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.Body
import com.valterel.kahunas.supportingFiles.model.HealthData
import com.valterel.kahunas.supportingFiles.model.HealthDataRequestBody
import com.valterel.kahunas.supportingFiles.model.Record
import com.valterel.kahunas.supportingFiles.model.UserData
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.valterel.kahunas.supportingFiles.wearables.WearableFields

/**
 * Implements DataMapper in the outgoing direction: the input is collected health data and the
 * output is the request body, not a parsed server reply.
 */
class HealthDataRequestBodyMapper : DataMapper<HealthConnectData, HealthDataRequestBody>() {
    private val startDate = DateTimeUtils.yesterdayStartTime
    private val endDate = DateTimeUtils.yesterdayEndTime

    /**
     * Builds a new request on every call and reads the user and the saved server key at that
     * moment, so a change of user between calls shows up in the next request.
     */
    override fun mapToDomainModel(serverResponseObj: HealthConnectData): HealthDataRequestBody {
        // Each record takes its start and end times from the snapshot itself, so this step needs
        // no user data and could run after the lookup below.
        val healthDataRecords = getHealthDataRecords(serverResponseObj)
        // A new DataManager is made just to read currentUser. When that is null, the uuid, company
        // and timezone fields below become null and the display name falls back to an empty
        // string, and the request is still built rather than failing.
        val currentUser = DataManager().currentUser

        // Body is filled positionally: the user uuid, then UserData, then HealthData holding the
        // record list. Weight and height appear here and again among the records, labelled kg and
        // inch in both places. Only toString is applied, so a Double weight of 72.5 goes out as
        // the string 72.5 with unit kg, whatever scale the snapshot used.
        val body = Body(
            currentUser?.uuid,
            UserData(
                currentUser?.fullName ?: "",
                weight = Record(value = serverResponseObj.weight.toString(), unit = "kg"),
                height = Record(value = serverResponseObj.bodyHeight.toString(), unit = "inch")
            ),
            HealthData(
                healthDataRecords
            )
        )

        // The arguments are positional, so their order must match the HealthDataRequestBody
        // constructor: body, app version, the server key saved under k_server_key, the fixed
        // platform tag android, then company, timezone and uuid. The uuid is sent twice, inside
        // Body and at the top level, and both copies come from the same currentUser read.
        return HealthDataRequestBody(
            body,
            DataManager.app_version,
            DataManager.shared.getSavedString("k_server_key"),
            "android",
            currentUser?.company,
            currentUser?.timezone,
            currentUser?.uuid
        )
    }

    /**
     * Returns exactly 30 records in a fixed order, one per WearableFields entry used here, whether
     * or not the snapshot holds a value for that metric. Sleep duration, deep sleep, light sleep,
     * REM sleep and sleep consistency use the sleep start and end times. Every other record uses
     * the snapshot's general start and end times.
     */
    private fun getHealthDataRecords(healthConnectData: HealthConnectData): ArrayList<Record> {
        // Values are written in two ways. Most fields go through toString, while saturation, blood
        // glucose, blood pressure, basal metabolic rate, active calories burned, the body
        // composition fields, height and both temperatures are passed as they are, because Record
        // accepts them directly. respiratoryRate is sent twice: once as breathing rate with unit
        // average, and once as breaths per minute with unit count. The unit labels are fixed text,
        // so changing one changes what the receiver is told the value means.
        return arrayListOf(
            Record(
                type = WearableFields.FIELD_STEPS.value,
                value = healthConnectData.steps.toString(),
                unit = "count",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_SLEEP_DURATION.value,
                value = healthConnectData.averageSleepMinutes.toString(),
                unit = "minutes",
                startTime = healthConnectData.sleepStartDateTime,
                endTime = healthConnectData.sleepEndDateTime
            ),
            Record(
                type = WearableFields.FIELD_TOTAL_CALORIES.value,
                value = healthConnectData.totalCalories.toString(),
                unit = "kcal",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_WEIGHT.value,
                value = healthConnectData.weight.toString(),
                unit = "kg",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_TOTAL_ACTIVE_MINUTES.value,
                value = healthConnectData.totalActiveMinutes.toString(),
                unit = "minutes",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_TOTAL_DISTANCE.value,
                value = healthConnectData.totalDistance.toString(),
                unit = "m",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_OXYGEN_SATURATION.value,
                value = healthConnectData.saturation,
                unit = "average",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),

            Record(
                type = WearableFields.FIELD_RESTING_HEART_RATE.value,
                value = healthConnectData.restingHeartRate.toString(),
                unit = "average",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_HRV.value,
                value = healthConnectData.restingHeartRateVariability.toString(),
                unit = "average",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BREATHING_RATE.value,
                value = healthConnectData.respiratoryRate.toString(),
                unit = "average",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_DEEP_SLEEP_DURATION.value,
                value = healthConnectData.sleepRestful.toString(),
                unit = "minutes",
                startTime = healthConnectData.sleepStartDateTime,
                endTime = healthConnectData.sleepEndDateTime
            ),
            Record(
                type = WearableFields.FIELD_SLEEP_LIGHT.value,
                value = healthConnectData.sleepLight.toString(),
                unit = "minutes",
                startTime = healthConnectData.sleepStartDateTime,
                endTime = healthConnectData.sleepEndDateTime
            ),
            Record(
                type = WearableFields.FIELD_FLIGHT_CLIMBED.value,
                value = healthConnectData.flightsClimbed.toString(),
                unit = "count",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_VO2_MAX.value,
                value = healthConnectData.vO2Max.toString(),
                unit = "average",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_WALKING_HEART_RATE.value,
                value = healthConnectData.walkingHeartRate.toString(),
                unit = "average",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BLOOD_GLUCOSE.value,
                value = healthConnectData.bloodGlucose,
                unit = "mmol/L",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BLOOD_PRESSURE.value,
                value = healthConnectData.bloodPressure,
                unit = "mm Hg",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BASAL_METABOLIC_RATE.value,
                value = healthConnectData.basalMetabolicRate,
                unit = "Kilocalories",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),

            Record(
                type = WearableFields.FIELD_ACTIVE_CALORIES_BURNED.value,
                value = healthConnectData.caloriesBurned,
                unit = "Kilocalories",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BODY_FAT.value,
                value = healthConnectData.bodyFat,
                unit = "percentage",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BODY_WATER_MASS.value,
                value = healthConnectData.bodyWaterMass,
                unit = "kg",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_LEAN_BODY_MASS.value,
                value = healthConnectData.leanBodyMass,
                unit = "kg",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BODY_BONE_MASS.value,
                value = healthConnectData.bodyBoneMass,
                unit = "kg",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),

            Record(
                type = WearableFields.FIELD_BODY_HEIGHT.value,
                value = healthConnectData.bodyHeight,
                unit = "inch",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BODY_TEMPERATURE.value,
                value = healthConnectData.bodyTemperature,
                unit = "°C",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BODY_BASAL_TEMPERATURE.value,
                value = healthConnectData.bodyBasalTemperature,
                unit = "°C",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_REM_SLEEP_DURATION.value,
                value = healthConnectData.sleepRem.toString(),
                unit = "minutes",
                startTime = healthConnectData.sleepStartDateTime,
                endTime = healthConnectData.sleepEndDateTime
            ),

            Record(
                type = WearableFields.FIELD_SLEEP_CONSISTENCY.value,
                value = healthConnectData.sleepConsistency.toString(),
                unit = "minutes",
                startTime = healthConnectData.sleepStartDateTime,
                endTime = healthConnectData.sleepEndDateTime
            ),

            Record(
                type = WearableFields.FIELD_RECOVERY_TIME.value,
                value = healthConnectData.recoveryTime.toString(),
                unit = "minutes",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            ),
            Record(
                type = WearableFields.FIELD_BREATH_PER_MINUTE.value,
                value = healthConnectData.respiratoryRate.toString(),
                unit = "count",
                startTime = healthConnectData.startDateTime,
                endTime = healthConnectData.endDateTime
            )
        )
    }
}

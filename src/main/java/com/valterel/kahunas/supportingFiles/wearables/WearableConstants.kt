/*
 * Holds the unit labels, key strings and two sets of Health Connect read permissions used for
 * wearable health data. The labels and keys are fixed strings. Each permission set is built once,
 * when the object is first accessed, by calling HealthPermission.getReadPermission for each record
 * class. Together the two sets cover 22 distinct record types with no overlap, and they grant read
 * access only.
 */
package com.valterel.kahunas.supportingFiles.wearables

import androidx.health.connect.client.permission.HealthPermission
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

/**
 * A Kotlin object is a single instance whose properties are set up on first access.
 */
object WearableConstants {
    /**
     * These const vals are compile-time constants, so their text is inlined into the code that
     * reads them.
     */
    const val HEALTH_DATA_UNIT_KG = "kg"
    const val HEALTH_DATA_UNIT_KCAL = "kcal"
    /**
     * "kcal", "cal" and "Kilocalories" are three different strings, so an equality check against
     * one label never matches the other two.
     */
    const val HEALTH_DATA_UNIT_CALORIES = "cal"
    const val HEALTH_DATA_UNIT_KILO_CALORIES = "Kilocalories"
    const val HEALTH_DATA_UNIT_METERS = "m"
    const val HEALTH_DATA_UNIT_INCH = "inch"
    const val HEALTH_DATA_UNIT_MINUTE = "minutes"
    const val HEALTH_DATA_UNIT_AVG = "average"
    const val HEALTH_DATA_UNIT_PERCENTAGE = "percentage"
    const val HEALTH_DATA_UNIT_COUNT = "count"
    /**
     * Contains a non-ASCII degree sign, so any string compared against this label must carry the
     * same character.
     */
    const val HEALTH_DATA_UNIT_CELSIUS = "°C"
    const val HEALTH_DATA_UNIT_MILLIMOLE_PER_LITER = "mmol/L"
    const val HEALTH_DATA_UNIT_MILLIMETERS_OF_MERCURY = "mm Hg"

    /**
     * These are not const, so reads go through the object's getters instead of being inlined.
     */
    val HEALTH_CONNECT_PERMISSION_KEY = "healh_connect_permission_request"
    /**
     * This is the package name of the Health Connect provider app.
     */
    val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"
    val HEALTH_CONNECT_FIRST_TIME_CONNECTION = "healthconnectfirstconnection"
    /**
     * Declared var, so any code can reassign it, and every later reader sees the new string.
     */
    var IS_HEALTH_CONNECT_CONNECTED = "health_connect_connection"

    /**
     * Twelve read permissions. Because this is a Set, adding a record type that is already listed
     * has no effect.
     */
    val GOOGLE_HEALTH_CONNECT_PERMISSIONS = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(RespiratoryRateRecord::class),
        HealthPermission.getReadPermission(FloorsClimbedRecord::class),
        HealthPermission.getReadPermission(Vo2MaxRecord::class),
    )

    /**
     * Ten more read permissions for record types that do not appear in the set above, so combining
     * the two sets gives 22 entries.
     */
    val SENSORS_PERMISSIONS = setOf(
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(BasalMetabolicRateRecord::class),
        HealthPermission.getReadPermission(BloodGlucoseRecord::class),
        HealthPermission.getReadPermission(BloodPressureRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class),
        HealthPermission.getReadPermission(BodyWaterMassRecord::class),
        HealthPermission.getReadPermission(BoneMassRecord::class),
        HealthPermission.getReadPermission(HeightRecord::class),
        HealthPermission.getReadPermission(LeanBodyMassRecord::class),
    )
}

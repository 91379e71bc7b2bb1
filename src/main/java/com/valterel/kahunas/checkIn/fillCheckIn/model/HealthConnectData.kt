/*
 * Groups a set of readings into one immutable record, with some fields held as numbers and others
 * as text.
 */
package com.valterel.kahunas.checkIn.fillCheckIn.model

/**
 * As a data class it gets generated equals, hashCode, toString and copy over every constructor
 * field. All fields are read-only vals, so changing one value means calling copy. Saturation is
 * the only field that may be null.
 */
data class HealthConnectData(
    val steps: Int,
    val averageSleepMinutes: Long,
    val totalCalories: Double,
    val weight: Double,
    val totalActiveMinutes: Long,
    val totalDistance: Double,
    val saturation: String?,
    val restingHeartRate: Int,
    val restingHeartRateVariability: Double,
    val respiratoryRate: Double,
    val sleepRestful: Int,
    val sleepLight: Int,
    val sleepRem: Int,
    val sleepConsistency: Double,
    val breathPerMinute: Double,
    val recoveryTime: Int,
    val flightsClimbed: Double,
    val vO2Max: Double,
    val walkingHeartRate: Long,
    val bloodGlucose: String,
    val bloodPressure: String,
    val basalMetabolicRate: String,
    val caloriesBurned: String,
    val bodyFat: String,
    val bodyWaterMass: String,
    val leanBodyMass: String,
    val bodyBoneMass: String,
    val bodyHeight: String,
    val bodyTemperature: String,
    val bodyBasalTemperature: String,
    val sleepStartDateTime: String,
    val sleepEndDateTime: String,
    val startDateTime: String,
    val endDateTime: String,
)

/*
 * Maps each wearable metric to the snake_case string stored in its value. Callers that work with
 * the constant's name and callers that work with value get different text, because the two do not
 * always match. For example, FIELD_FLIGHT_CLIMBED holds "flights_climbed" and
 * FIELD_STANDING_MINUTES holds "stand_minutes".
 */
package com.valterel.kahunas.supportingFiles.wearables

/**
 * value is a var on enum constants that exist only once each, so reassigning it changes the string
 * for every user. valueOf looks up the constant name, never this value.
 */
enum class WearableFields(var value: String) {
    FIELD_SLEEP_TIME("sleep_time"),
    FIELD_ENERGY_KCAL("energy_kcal"),
    FIELD_EXERCISE_MINUTES("exercise_minutes"),
    FIELD_STEPS("steps"),
    FIELD_SLEEP_DURATION("sleep_duration"),
    FIELD_TOTAL_CALORIES("total_calories"),
    FIELD_WEIGHT("weight"),
    FIELD_DISTANCE("distance"),
    FIELD_TOTAL_DISTANCE("total_distance"),
    /**
     * The name suggests oxygen saturation, but the stored string is "blood_oxygen". It is a
     * separate key from FIELD_OXYGEN_SATURATION's "oxygen_saturation".
     */
    FIELD_BLOOD_OXYGEN_SATURATION("blood_oxygen"),
    FIELD_OXYGEN_SATURATION("oxygen_saturation"),
    FIELD_HRV("hrv"),
    FIELD_SLEEP_RESTFUL("sleep_restful"),
    FIELD_TOTAL_ACTIVE_MINUTES("total_active_minutes"),
    FIELD_BREATHING_RATE("breathing_rate"),
    FIELD_DEEP_SLEEP_DURATION("deep_sleep_duration"),
    FIELD_SLEEP_LIGHT("sleep_light"),
    FIELD_BLOOD_GLUCOSE("blood_glucose"),
    FIELD_BLOOD_PRESSURE("blood_pressure"),
    FIELD_BASAL_METABOLIC_RATE("basal_metabolic_rate"),
    FIELD_BODY_BONE_MASS("body_bone_mass"),
    FIELD_BODY_FAT("body_fat"),
    FIELD_BODY_HEIGHT("body_height"),
    FIELD_BODY_TEMPERATURE("body_temperature"),
    FIELD_BODY_BASAL_TEMPERATURE("body_basal_temperature"),
    FIELD_BODY_WATER_MASS("body_water_mass"),
    FIELD_LEAN_BODY_MASS("lean_body_mass"),
    FIELD_SLEEP_CONSISTENCY("sleep_consistency"),
    FIELD_REM_SLEEP_DURATION("rem_sleep_duration"),
    FIELD_ACTIVE_CALORIES_BURNED("active_calories_burned"),
    FIELD_RECOVERY_TIME("recovery_time"),
    FIELD_BREATH_PER_MINUTE("breath_per_minute"),
    FIELD_RESPIRATORY_RATE("respiratory_rate"),
    FIELD_FLIGHT_CLIMBED("flights_climbed"),
    FIELD_RESTING_HEART_RATE("resting_heart_rate"),
    FIELD_STANDING_MINUTES("stand_minutes"),
    FIELD_VO2_MAX("vo2_max"),
    FIELD_WALKING_HEART_RATE("walking_heart_rate"),
}

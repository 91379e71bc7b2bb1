package com.valterel.kahunas.data.healthconnect

/**
 * A kind of Health Connect data the user can choose to synchronize; DataManager stores the chosen
 * ones by name. The entries are the records of WearableConstants.GOOGLE_HEALTH_CONNECT_PERMISSIONS.
 */
enum class GoogleHealthConnectSynchronizeDataUI {
    /**
     * Entries are stored by name, so renaming one drops the user's choice.
     */
    HEART_RATE, STEPS, WEIGHT, DISTANCE, SLEEP, OXYGEN_SATURATION, ACTIVE_CALORIES, EXERCISE,
    HEART_RATE_VARIABILITY, RESPIRATORY_RATE, FLOORS_CLIMBED, VO2_MAX;

    companion object {
        /**
         * Unlike valueOf, an unknown stored name gives null instead of throwing.
         */
        fun from(name: String): GoogleHealthConnectSynchronizeDataUI? = entries.firstOrNull { it.name == name }
    }
}

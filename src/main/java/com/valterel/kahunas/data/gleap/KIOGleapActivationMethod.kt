package com.valterel.kahunas.data.gleap

/** How Gleap's report-issue screen opens; value is what the settings save under "kGleapMethod". */
enum class KIOGleapActivationMethod(val value: String) {
    /**
     * These strings are stored; changing one stops saved choices from matching.
     */
    NONE("None"),
    SHAKE("Shake"),
    TRIPLE_TAP("Triple Tap"),
}

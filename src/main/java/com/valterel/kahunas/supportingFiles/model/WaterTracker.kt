package com.valterel.kahunas.supportingFiles.model

/**
 * The user's water tracker: the units offered and the one chosen, and the water logged today
 * (consumed, in the selected unit) against the day's target.
 */
data class WaterTracker(
    var units: List<WaterUnit>? = null,
    var selectedUnit: WaterUnit? = null,
    var consumed: Float? = null,
    var target: Float? = null,
) {
    /**
     * symbol is the value updateWaterLevelUnit sends for a unit.
     */
    data class WaterUnit(val name: String? = null, val symbol: String? = null)
}

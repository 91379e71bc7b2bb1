package com.valterel.kahunas.supportingFiles.model

/** The user's water tracker settings: the units offered and the one chosen. */
data class WaterTracker(
    var units: List<WaterUnit>? = null,
    var selectedUnit: WaterUnit? = null
) {
    data class WaterUnit(val name: String? = null, val symbol: String? = null)
}

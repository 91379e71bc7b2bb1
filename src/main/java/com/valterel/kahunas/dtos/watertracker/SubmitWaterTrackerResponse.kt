package com.valterel.kahunas.dtos.watertracker

import com.valterel.kahunas.supportingFiles.model.WaterTracker

/** The body of the water-intake answer: the user's tracker after the intake. */
data class SubmitWaterTrackerResponse(
    val data: WaterTracker? = null,
)

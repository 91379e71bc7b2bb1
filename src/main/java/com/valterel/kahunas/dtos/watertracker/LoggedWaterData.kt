package com.valterel.kahunas.dtos.watertracker

/** The body of the logged-water answer; nothing reads its fields yet. */
class LoggedWaterData

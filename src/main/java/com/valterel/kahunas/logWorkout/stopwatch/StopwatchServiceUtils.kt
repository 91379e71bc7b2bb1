package com.valterel.kahunas.logWorkout.stopwatch

import android.content.Context
import android.content.Intent

/** Starts and stops the workout StopwatchService from a screen. */
class StopwatchServiceUtils(private val context: Context) {

    fun stopTimerService() {
        context.stopService(Intent(context, StopwatchService::class.java))
    }
}

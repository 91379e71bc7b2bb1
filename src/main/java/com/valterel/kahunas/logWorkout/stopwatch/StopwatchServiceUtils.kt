package com.valterel.kahunas.logWorkout.stopwatch

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts and stops the workout StopwatchService from a screen. */
class StopwatchServiceUtils(private val context: Context) {

    /** Starts (or keeps) the workout count; a positive restSeconds starts a rest countdown. */
    fun startTimerService(restSeconds: Int = 0) {
        // On a running service this only sends another start command; the count goes on unless a
        // reset was set.
        ContextCompat.startForegroundService(context,
            Intent(context, StopwatchService::class.java).putExtra(StopwatchService.EXTRA_REST_SECONDS, restSeconds))
    }

    fun stopTimerService() {
        context.stopService(Intent(context, StopwatchService::class.java))
    }
}

package com.valterel.kahunas.logWorkout.stopwatch

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The workout stopwatch service; so far only its reset flag: set when a new workout replaces the
 * one in progress, so the timers start again from zero.
 */
class StopwatchService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @set:JvmName("resetTimersValue")
        var resetTimers = false

        fun setResetTimers(reset: Boolean) { resetTimers = reset }
    }
}

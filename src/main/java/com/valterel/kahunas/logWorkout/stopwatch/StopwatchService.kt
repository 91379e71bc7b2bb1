package com.valterel.kahunas.logWorkout.stopwatch

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service that counts a running workout's time. Here only as far as the client home needs
 * it: something StopwatchServiceUtils can stop, and the flag that asks for fresh timers. The
 * counting itself comes with the workout-logging issue.
 */
open class StopwatchService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @set:JvmName("resetTimersValue")
        var resetTimers = false

        fun setResetTimers(reset: Boolean) { resetTimers = reset }
    }
}

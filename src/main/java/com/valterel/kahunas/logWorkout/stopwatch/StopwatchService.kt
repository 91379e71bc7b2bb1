/*
 * Times a workout in a foreground service and keeps the start time outside the service, so elapsed
 * time is always now minus the stored start. Each start command may first restart the clock and
 * may arm a rest countdown, then shows the ongoing notification and restarts a once-a-second tick
 * on the main looper. Stopping the service ends the tick and stores "0", so the companion's
 * readers then report no workout.
 */
package com.valterel.kahunas.logWorkout.stopwatch

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.DataManager

/**
 * The foreground service that counts a running workout's time. The start time is kept in
 * DataManager's log-workout timer value ("0" = none), so the count survives the process; each
 * second it broadcasts the elapsed time, and while a rest runs, the rest time left.
 */
open class StopwatchService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each broadcast, and removing it from handler is what ends the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            broadcastTick()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // No stored time, a time that does not parse, or a time of 0 counts as no workout. In that
        // case, or after setResetTimers(true), the clock restarts from now and any rest is
        // cleared. The flag is consumed here, so only the next start resets.
        if (resetTimers || startedAt() <= 0L) {
            resetTimers = false
            restEndsAt = 0L
            DataManager.shared.saveLogWorkOutOnSaveTimerValue(System.currentTimeMillis().toString())
        }
        val restSeconds = intent?.getIntExtra(EXTRA_REST_SECONDS, 0) ?: 0
        // For example, restSeconds 90 at wall time T sets the end to T + 90000 ms. A later start
        // with 0 leaves a running rest as it is.
        if (restSeconds > 0) restEndsAt = System.currentTimeMillis() + restSeconds * 1000L
        startForeground(NOTIFICATION_ID, notification(this))
        // Removing the callback before posting keeps repeated start commands from running two tick
        // loops at once.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // START_STICKY asks the system to recreate the service after it is killed. The stored
        // start time then lets the count carry on.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        restEndsAt = 0L
        // Storing "0" makes startedAt and elapsedMillis report no workout once the service has
        // stopped.
        DataManager.shared.saveLogWorkOutOnSaveTimerValue("0")
        super.onDestroy()
    }

    private fun broadcastTick() {
        sendBroadcast(Intent(ACTION_TICK).setPackage(packageName).putExtra(EXTRA_ELAPSED, elapsedMillis()))
        if (restEndsAt > 0L) {
            // Clamped at 0 so the last countdown broadcast reports 0 rather than a negative time.
            // The end is then cleared, and the countdown broadcasts stop.
            val left = (restEndsAt - System.currentTimeMillis()).coerceAtLeast(0L)
            sendBroadcast(Intent(ACTION_COUNTDOWN).setPackage(packageName).putExtra(EXTRA_REMAINING, left))
            if (left == 0L) restEndsAt = 0L
        }
    }

    companion object {
        const val ACTION_TICK = "com.valterel.kahunas.stopwatch.TICK"
        const val ACTION_COUNTDOWN = "com.valterel.kahunas.stopwatch.COUNTDOWN"
        const val EXTRA_ELAPSED = "elapsed"
        const val EXTRA_REMAINING = "remaining"
        const val EXTRA_REST_SECONDS = "restSeconds"
        const val NOTIFICATION_ID = 7878
        const val CHANNEL_ID = "workout_timer"

        /**
         * Renames the generated setter on the JVM so it does not clash with setResetTimers below.
         */
        @set:JvmName("resetTimersValue")
        var resetTimers = false

        /** When the running rest ends (wall-clock millis), 0 when none runs. */
        var restEndsAt = 0L

        fun setResetTimers(reset: Boolean) { resetTimers = reset }

        /**
         * A missing or unparseable stored value reads as 0.
         */
        fun startedAt(): Long = DataManager.shared.getLogWorkOutOnSaveTimerValue()?.toLongOrNull() ?: 0L

        /** The workout time so far, 0 when no workout is being timed. */
        fun elapsedMillis(): Long = startedAt().takeIf { it > 0L }?.let { System.currentTimeMillis() - it } ?: 0L

        fun notification(context: Context): android.app.Notification {
            // Notification channels exist from Android O on. Creating the channel on each call
            // keeps an existing channel with this id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.workout_in_progress), NotificationManager.IMPORTANCE_LOW))
            }
            // A chronometer based on the stored start time lets the notification count up by
            // itself, without the service updating it.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notificaiton)
                .setContentTitle(context.getString(R.string.workout_in_progress))
                .setUsesChronometer(true)
                .setWhen(startedAt())
                .setOngoing(true)
                .build()
        }
    }
}

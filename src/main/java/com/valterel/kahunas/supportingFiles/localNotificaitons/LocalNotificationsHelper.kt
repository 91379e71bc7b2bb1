package com.valterel.kahunas.supportingFiles.localNotificaitons

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.LogWorkoutActivity
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService

/** Local (on-device) notifications, such as the rest-timer reminder of a running workout. */
class LocalNotificationsHelper {

    /**
     * Shows notification [id] timed for [atMillis]; tapping it reopens the workout being logged
     * (LogWorkoutActivity with workoutLogPendingIntent, which keeps the current screen).
     */
    fun scheduleNotification(context: Context?, id: Int, message: String, atMillis: Long) {
        context ?: return
        StopwatchService.notification(context) // makes sure the channel exists
        val open = Intent(context, LogWorkoutActivity::class.java).putExtra("workoutLogPendingIntent", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val notification = NotificationCompat.Builder(context, StopwatchService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notificaiton)
            .setContentTitle(context.getString(R.string.workout_in_progress))
            .setContentText(message)
            .setWhen(atMillis).setShowWhen(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /** Takes the notification with this id off the screen. */
    fun removeScheduledNotification(context: Context?, id: Int) {
        context ?: return
        NotificationManagerCompat.from(context).cancel(id)
    }
}

package com.valterel.kahunas.supportingFiles.localNotificaitons

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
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
     * Shows notification [id] at [atMillis]: at once when that time has come, otherwise an alarm
     * posts it then (e.g. when the rest ends). Tapping it reopens the workout being logged
     * (LogWorkoutActivity with workoutLogPendingIntent, which keeps the current screen).
     */
    fun scheduleNotification(context: Context?, id: Int, message: String, atMillis: Long) {
        context ?: return
        // A time already passed shows the notification now rather than setting an alarm.
        if (atMillis <= System.currentTimeMillis()) return show(context, id, message, atMillis)
        // The id is the request code, so each id has one alarm. FLAG_UPDATE_CURRENT with set
        // replaces an earlier alarm of that id with the new time and message. RTC_WAKEUP wakes the
        // device at wall-clock time.
        val alarm = Intent(context, Receiver::class.java).putExtra(EXTRA_ID, id).putExtra(EXTRA_MESSAGE, message)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, atMillis,
            PendingIntent.getBroadcast(context, id, alarm, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    private fun show(context: Context, id: Int, message: String, atMillis: Long) {
        StopwatchService.notification(context) // makes sure the channel exists
        // SINGLE_TOP reuses the workout screen when it is on top instead of stacking another.
        val open = Intent(context, LogWorkoutActivity::class.java).putExtra("workoutLogPendingIntent", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The shown time is atMillis: the scheduled time, or the firing time when called from
        // Receiver.
        val notification = NotificationCompat.Builder(context, StopwatchService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notificaiton)
            .setContentTitle(context.getString(R.string.workout_in_progress))
            .setContentText(message)
            .setWhen(atMillis).setShowWhen(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        // notify throws SecurityException when the app may not post notifications; the
        // notification is then skipped.
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /** Takes the notification with this id off the screen, and drops it if it is still to come. */
    fun removeScheduledNotification(context: Context?, id: Int) {
        context ?: return
        // Intent matching ignores extras, so a bare intent with the same id finds the alarm.
        // NO_CREATE gives null when there is none.
        PendingIntent.getBroadcast(context, id, Intent(context, Receiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            ?.let { (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it); it.cancel() }
        // Also removes one already posted, since it uses the same id.
        NotificationManagerCompat.from(context).cancel(id)
    }

    /** Posts a notification whose time has come (declared in the manifest). */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing id extra gives 0.
            LocalNotificationsHelper().show(context, intent.getIntExtra(EXTRA_ID, 0),
                intent.getStringExtra(EXTRA_MESSAGE) ?: "", System.currentTimeMillis())
        }
    }

    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_MESSAGE = "message"
    }
}

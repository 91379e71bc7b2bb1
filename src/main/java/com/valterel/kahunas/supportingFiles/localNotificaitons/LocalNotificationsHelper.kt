package com.valterel.kahunas.supportingFiles.localNotificaitons

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Local (on-device) notifications, such as the rest-timer reminder of a running workout. */
class LocalNotificationsHelper {

    /** Takes the notification with this id off the screen. */
    fun removeScheduledNotification(context: Context?, id: Int) {
        context ?: return
        NotificationManagerCompat.from(context).cancel(id)
    }
}

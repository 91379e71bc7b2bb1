package com.valterel.kahunas.remoteMessages

import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.extensions.runIfAlive
import com.google.gson.Gson

/**
 * Opens the notification that a tapped push put in this activity's launch intent
 * (RemoteMessageData.PUSH_NOTIFICATION: the JSON of a KIONotification). The extra is removed, so
 * it opens once. It opens once the launch is done, when the nav host's view holds its NavController
 * (a workout plan finds it by that view), if the activity is still alive then.
 */
fun AppCompatActivity.openPushNotification() {
    val json = intent?.getStringExtra(RemoteMessageData.PUSH_NOTIFICATION.value) ?: return
    // Removed before parsing, so an unreadable payload is not tried again either.
    intent.removeExtra(RemoteMessageData.PUSH_NOTIFICATION.value)
    // Malformed JSON ends here without opening anything.
    val notification = runCatching { Gson().fromJson(json, KIONotification::class.java) }.getOrNull() ?: return
    // Posted so it runs after the launch is done.
    window.decorView.post { runIfAlive { notification.performAction(this) } }
}

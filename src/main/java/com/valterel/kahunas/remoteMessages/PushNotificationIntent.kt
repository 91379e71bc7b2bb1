package com.valterel.kahunas.remoteMessages

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson

/**
 * Opens the notification that a tapped push put in this activity's launch intent
 * (RemoteMessageData.PUSH_NOTIFICATION: the JSON of a KIONotification). The extra is removed, so
 * it opens once.
 */
fun AppCompatActivity.openPushNotification() {
    val json = intent?.getStringExtra(RemoteMessageData.PUSH_NOTIFICATION.value) ?: return
    intent.removeExtra(RemoteMessageData.PUSH_NOTIFICATION.value)
    runCatching { Gson().fromJson(json, KIONotification::class.java) }.getOrNull()?.performAction(this)
}

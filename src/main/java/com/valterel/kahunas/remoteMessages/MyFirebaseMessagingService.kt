/*
 * Receives push messages, shows them as system notifications and forwards new push tokens.
 * onCreate prepares the default sound and the "kahunas_app" channel that every notification built
 * later uses. For each message, handleKIORemoteMessage builds the notification from the
 * notification payload or the data fields, adds an optional downloaded picture, and attaches the
 * pending intent from getPendingIntent. That intent opens the coach or client home screen. When
 * the data's landing value contains the category marker, the value is parsed and sent along as a
 * JSON extra, and a local broadcast asks listeners to update the badge for its type.
 */
package com.valterel.kahunas.remoteMessages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valterel.kahunas.R
import com.valterel.kahunas.coach.CoachActivity
import com.valterel.kahunas.data.business.UpdatePushTokenUseCase
import com.valterel.kahunas.lobby.ClientHomeActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import java.net.URL
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "firebaseMessagingService"
    private lateinit var notificationManager: NotificationManager;
    private var ringtoneUri: Uri? = null


    override fun onCreate() {
        super.onCreate()
        this.ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        this.initNotificationManager()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        this.handleKIORemoteMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is saved locally first and then passed to the use case, which is invoked as a
        // function.
        DataManager.setFcmToken(token)
        UpdatePushTokenUseCase()(token)
    }

    private fun initNotificationManager () {
        this.notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id must match the one given to the builder; creating a channel that already exists
        // keeps its user settings.
        notificationManager.createNotificationChannel(NotificationChannel("kahunas_app", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
    }

    private fun handleKIORemoteMessage (remoteMessage: RemoteMessage) {
        // Any exception after this point drops the whole notification and only prints the stack
        // trace.
        try {
            // nextInt(60000) gives 0 to 59999. This value is also the pending intent's request
            // code, so two messages that draw the same number replace each other's notification
            // and intent.
            val notificationId = Random().nextInt(60000)
            // The image is fetched synchronously on the messaging thread; a bad URL or network
            // error leaves the notification without its picture.
            val bitmap :Bitmap? = try {
                remoteMessage.data[RemoteMessageData.IMAGE_URL.value]?.let {
                    val url = URL(it)
                    url.openConnection().getInputStream().use { stream -> BitmapFactory.decodeStream(stream) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            val notificationBuilder = NotificationCompat.Builder(this , "kahunas_app")
            notificationBuilder.setSmallIcon(R.drawable.ic_notificaiton)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources() , R.drawable.ic_notificaiton))
            // The notification payload wins; otherwise the data field is used, and the title is
            // null if both are absent.
            notificationBuilder.setContentTitle(remoteMessage.notification?.title ?: remoteMessage.data[RemoteMessageData.TITLE.value])

            notificationBuilder.setContentText(remoteMessage.notification?.body ?: remoteMessage.data[RemoteMessageData.BODY.value])
            notificationBuilder.setSound(ringtoneUri)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setContentIntent(getPendingIntent(remoteMessage, notificationId))
            if(bitmap != null)
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            notificationManager.notify(notificationId, notificationBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getPendingIntent(remoteMessage: RemoteMessage, requestCode: Int): PendingIntent {
        var targetIntent: Intent = Intent(applicationContext, CoachActivity::class.java)
        // The coach screen is the default; the client home opens only when a current user exists
        // and isClient is true.
        if(DataManager.shared.currentUser?.isClient == true) {
            targetIntent = Intent(applicationContext, ClientHomeActivity::class.java)
        }

        // The activity starts from outside any activity, so it needs a new task.
        targetIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // A missing landing value counts as empty and adds no extra; a parse failure leaves the
        // intent without the extra and the badge unchanged.
        if(remoteMessage.data[RemoteMessageData.LAND_AT.value].orEmpty().contains(RemoteMessageData.CATEGORY.value)) {
            try {
                val notification = KIONotification.initWithPush(remoteMessage.data[RemoteMessageData.LAND_AT.value] ?:"")
                targetIntent.putExtra(RemoteMessageData.PUSH_NOTIFICATION.value ,  Gson().toJson(notification))
                // The badge broadcast goes out while the notification is built, not when it is
                // tapped.
                this.updateNotificationBadge(notification.type)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // The notification's id is the request code, so each notification has its own pending
        // intent; UPDATE_CURRENT puts this push's extras in it. ONE_SHOT lets it fire once.
        return PendingIntent.getActivity(applicationContext , requestCode , targetIntent ,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_ONE_SHOT)
    }

    private fun updateNotificationBadge (type :String?) {
        // Only receivers registered in this process through LocalBroadcastManager for this action
        // get it; the type may be null.
        val notificationUpdateBadgeIntent = Intent(RemoteMessageData.UPDATE_BADGE.value);
        notificationUpdateBadgeIntent.putExtra("badge_type" , type)
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationUpdateBadgeIntent);
    }
}

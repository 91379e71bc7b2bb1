package com.valterel.kahunas.supportingFiles

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.valterel.kahunas.R

/** Opens attachments in the apps that handle them. */
object AttachmentsHelper {
    /** Opens the video link in a player or browser; tells the user when no app can. */
    fun playVideo(url: String, context: Context) {
        // NEW_TASK lets this start from a context that is not an activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_app_to_open_video, Toast.LENGTH_SHORT).show()
        }
    }
}

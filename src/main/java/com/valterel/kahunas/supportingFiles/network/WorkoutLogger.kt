/*
 * Filters the same way as ClientLogger: Logcat tag API, debuggable builds only, skipping lines
 * that contain the Unicode replacement character.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.supportingFiles.DataManager
import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

class WorkoutLogger : HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        if (DataManager.isDebuggable()) {
            if (!message.contains("\uFFFD")){
                Log.d("API", message)
            }
        }
    }

}

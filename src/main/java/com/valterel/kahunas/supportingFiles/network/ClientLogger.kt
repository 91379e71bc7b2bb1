/*
 * Sends HTTP log lines to Logcat under the API tag in debuggable builds only, skipping lines that
 * contain the Unicode replacement character.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.supportingFiles.DataManager
import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

class ClientLogger : HttpLoggingInterceptor.Logger {


    override fun log(message: String) {
        if (DataManager.isDebuggable() && !message.contains("\uFFFD")) {
            Log.d("API", message)
        }
    }

}

package com.valterel.kahunas.base

import android.app.Activity
import android.content.Intent

/**
 * Process-wide start state. The launcher sets [isInitialized] when it runs; a screen reached any
 * other way (e.g. restored by the system after the process died) finds the app not ready and
 * restarts it from the launcher.
 */
object AppState {
    /**
     * Held in memory only, so every new process starts with false. That is what sends a restored
     * screen back to the launcher.
     */
    var isInitialized = false

    val isAppReady: Boolean
        get() = isInitialized

    /** Starts the launcher as a new task in place of everything shown and closes [activity]. */
    fun restartApp(activity: Activity) {
        // Throws ClassNotFoundException if the constant names no class.
        val intent = Intent(activity, Class.forName(KahunasConstants.APP_ENTRY_POINT_PATH))
        // CLEAR_TASK takes effect only together with NEW_TASK; together they drop every activity
        // of the old task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}

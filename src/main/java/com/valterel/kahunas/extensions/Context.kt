package com.valterel.kahunas.extensions

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity

/**
 * Checks if the Activity associated with this Context is neither finishing nor destroyed.
 *
 * @return true if an Activity is found and it is not finishing or destroyed, false otherwise
 */
fun Context.isActivityInLegalState(): Boolean {
    val activity = getActivityFromContext()
    return when {
        activity is AppCompatActivity -> {
            !activity.isFinishing && !activity.isDestroyed
        }
        activity != null -> {
            // For non-AppCompatActivity contexts, check basic lifecycle state
            !activity.isFinishing && !activity.isDestroyed
        }
        else -> false
    }
}

/**
 * Extracts the Activity from the current Context by unwrapping ContextWrapper instances.
 *
 * @return Activity instance if found, null otherwise
 */
fun Context.getActivityFromContext(): Activity? {
    var context = this
    // Unwraps nested wrappers until an Activity is found; a plain Context that is not a wrapper
    // yields null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Checks if an Activity with the specified class is the base activity of a running task.
 *
 * @param activityClass The Class type of the Activity to check for
 * @return true if a running task has an Activity of the specified class as its base, false otherwise
 */
@Suppress("DEPRECATION")
fun Context.isActivityInBackStack(activityClass: Class<*>): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // On newer Android versions this returns only the caller's own tasks, so only this app's
    // activities can match.
    val runningTasks = activityManager.getRunningTasks(Int.MAX_VALUE)

    // Check if we found an activity of the specified class
    for (task in runningTasks) {
        // Only the base (root) activity of each task is compared, not activities stacked above it.
        if (task.baseActivity?.className == activityClass.name) {
            return true
        }
    }
    return false
}

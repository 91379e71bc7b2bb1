package com.valterel.kahunas.extensions

import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.supportingFiles.DataManager

fun AppCompatActivity?.runIfAlive(block: AppCompatActivity.() -> Unit) {
    // isDestroyed is checked too because an activity can be destroyed without having been marked
    // finishing.
    if (this != null && !this.isFinishing && !this.isDestroyed) {
        this.block()
    }
}

/**
 * Finishes the activity when a visited client user is being shown
 * (DataManager.shouldGiveVisitedClientUser()).
 *
 * @param clearCache If true, stops the "view as client" session before finishing.
 *
 * @see com.valterel.kahunas.supportingFiles.DataManager.shouldGiveVisitedClientUser
 */
fun AppCompatActivity?.finishIfViewAsClient(clearCache: Boolean = false) {
    // Does nothing outside a "view as client" session; a null receiver still allows the session to
    // be stopped.
    if (DataManager.shared.shouldGiveVisitedClientUser()) {
        if (clearCache) {
            DataManager.shared.stopViewAsClient()
        }
        this?.finish()
    }
}

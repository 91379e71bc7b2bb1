package com.valterel.kahunas.extensions

import android.view.View

/** A view is ready once it is attached to a window and has been laid out. */
fun isViewReady(view: View): Boolean = view.isAttachedToWindow && view.isLaidOut

/**
 * The JvmName keeps this getter from clashing on the JVM with the function isViewReady(View).
 */
val View.isViewReady: Boolean
    @JvmName("isViewReadyProperty") get() = isViewReady(this)

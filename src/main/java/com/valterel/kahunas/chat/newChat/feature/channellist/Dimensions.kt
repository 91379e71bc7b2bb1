package com.valterel.kahunas.chat.newChat.feature.channellist

import android.content.Context
import kotlin.math.roundToInt

/** Density-independent pixels to pixels for the context's display. */
fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

@JvmName("dpToPxOf")
fun Int.dpToPx(context: Context): Int = dpToPx(this, context)

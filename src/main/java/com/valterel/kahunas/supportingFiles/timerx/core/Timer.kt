package com.valterel.kahunas.supportingFiles.timerx.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Counts down from a start time on the main looper. Each tick hands the remaining milliseconds
 * and their text in the start format ("HH:MM:SS": H hours, M minutes, S seconds, L hundredths;
 * the largest unit present takes the rest) to the tick listener, and every action registered for
 * a remaining time at or above the current one runs once. Ticks come every second, or every
 * hundredth when the format shows L. With exact delay each tick is planned from the start
 * instant, so ticks do not drift and report whole steps; otherwise each waits one step after the
 * previous one and reports the time really left.
 */
class Timer internal constructor(
    startMillis: Long,
    private val format: String,
    private val exactDelay: Boolean,
    private var tick: ((Long, CharSequence) -> Unit)?,
    actions: List<Pair<Long, () -> Unit>>
) {
    private var handler: Handler? = Handler(Looper.getMainLooper())
    private val pendingActions = actions.sortedByDescending { it.first }.toMutableList()
    private val step = if (format.contains('L')) 10L else 1000L
    private var remaining = startMillis
    private var endsAt = 0L
    private var isRunning = false

    private val runnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val now = SystemClock.uptimeMillis()
            val left = (endsAt - now).coerceAtLeast(0L)
            // Exact ticks report the whole step they were planned for: 18428997 ms left reads
            // as 18429000.
            remaining = if (exactDelay) ((left + step / 2) / step) * step else left
            tick?.invoke(remaining, format(remaining))
            while (pendingActions.isNotEmpty() && pendingActions.first().first >= remaining) {
                pendingActions.removeAt(0).second.invoke()
            }
            if (remaining == 0L) {
                isRunning = false
            } else if (exactDelay) {
                handler?.postAtTime(this, endsAt - (remaining - step).coerceAtLeast(0L))
            } else {
                handler?.postDelayed(this, step.coerceAtMost(remaining))
            }
        }
    }

    /** Starts, or resumes after [stop], from the time left; does nothing once released. */
    fun start() {
        val handler = handler ?: return
        if (isRunning) return
        isRunning = true
        endsAt = SystemClock.uptimeMillis() + remaining
        handler.post(runnable)
    }

    /** Pauses the count-down, keeping the time left. */
    fun stop() {
        if (isRunning) {
            remaining = (endsAt - SystemClock.uptimeMillis()).coerceAtLeast(0L)
        }
        isRunning = false
        handler?.removeCallbacks(runnable)
    }

    /** Stops for good and drops the listeners. */
    fun release() {
        stop()
        handler = null
        tick = null
        pendingActions.clear()
    }

    private fun format(millis: Long): CharSequence {
        val units = listOf('H' to 3_600_000L, 'M' to 60_000L, 'S' to 1_000L, 'L' to 10L)
            .filter { format.contains(it.first) }
        val out = StringBuilder()
        var i = 0
        while (i < format.length) {
            val c = format[i]
            var run = 1
            while (i + run < format.length && format[i + run] == c) run++
            val index = units.indexOfFirst { it.first == c }
            if (index < 0) {
                out.append(format, i, i + run)
            } else {
                val value = millis / units[index].second
                val inUnit = if (index == 0) value else value % (units[index - 1].second / units[index].second)
                out.append(inUnit.toString().padStart(run, '0'))
            }
            i += run
        }
        return out
    }
}

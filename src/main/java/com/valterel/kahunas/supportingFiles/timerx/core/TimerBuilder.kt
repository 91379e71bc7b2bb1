package com.valterel.kahunas.supportingFiles.timerx.core

import java.util.concurrent.TimeUnit

/**
 * Collects the settings of a count-down [Timer]: where it starts, how the remaining time is
 * formatted for each tick, whether ticks keep to exact whole steps, and actions that run once
 * when the remaining time reaches a given value.
 */
class TimerBuilder {
    private var startMillis = 0L
    private var format = "HH:MM:SS"
    private var exactDelay = false
    private var tick: ((Long, CharSequence) -> Unit)? = null
    private val actions = ArrayList<Pair<Long, () -> Unit>>()

    fun startTime(time: Long, unit: TimeUnit) = apply { startMillis = unit.toMillis(time) }

    fun startFormat(format: String) = apply { this.format = format }

    fun useExactDelay(useExactDelay: Boolean) = apply { exactDelay = useExactDelay }

    fun onTick(action: (millis: Long, formattedTime: CharSequence) -> Unit) = apply { tick = action }

    fun actionWhen(time: Long, unit: TimeUnit, action: () -> Unit) = apply {
        actions.add(unit.toMillis(time) to action)
    }

    fun build(): Timer = Timer(startMillis, format, exactDelay, tick, actions)
}

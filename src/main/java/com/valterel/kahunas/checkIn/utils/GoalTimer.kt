package com.valterel.kahunas.checkIn.utils

import com.valterel.kahunas.supportingFiles.timerx.core.Timer

/** The one goal countdown timer that ticks at a time, shared by every KahunasClientGoalMonitor. */
object GoalTimer {
    /**
     * Null until a monitor stores its timer; any monitor may read or replace it.
     */
    var timer: Timer? = null
}

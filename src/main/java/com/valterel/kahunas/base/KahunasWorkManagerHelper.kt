package com.valterel.kahunas.base

import android.content.Context
import androidx.work.WorkManager

/**
 * The app's background work, kept under unique names so that it can be replaced or cancelled as a
 * whole: the weekly check-in and the daily-habit workers.
 */
object KahunasWorkManagerHelper {
    const val WEEKLY_CHECKIN_WORK = "weeklyCheckinWorker"
    const val DAILY_HABIT_WORK = "dailyHabitWorker"

    fun cancelWeeklyCheckinWorker(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WEEKLY_CHECKIN_WORK)
    }

    fun cancelDailyHabitWorker(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(DAILY_HABIT_WORK)
    }
}

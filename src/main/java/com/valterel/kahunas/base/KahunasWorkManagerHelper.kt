package com.valterel.kahunas.base

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.valterel.kahunas.data.worker.DailyCheckInDataSynchWorker
import java.util.concurrent.TimeUnit

/**
 * The app's background work, kept under unique names so that it can be replaced or cancelled as a
 * whole: the weekly check-in and the daily-habit workers, and the daily check-in (health data) sync.
 */
object KahunasWorkManagerHelper {
    /**
     * These names are keys in WorkManager's persisted database. Renaming one leaves work queued
     * under the old name, which these methods can no longer cancel.
     */
    const val WEEKLY_CHECKIN_WORK = "weeklyCheckinWorker"
    const val DAILY_HABIT_WORK = "dailyHabitWorker"
    const val DAILY_CHECKIN_SYNC_WORK = "dailyCheckInSyncWorker"

    /** Runs DailyCheckInDataSynchWorker once a day while online; an existing schedule is kept. */
    fun scheduleDailyCheckInSyncWorker(context: Context) {
        // A one-day period; WorkManager may run it at any point within each period, not at a fixed
        // time.
        val request = PeriodicWorkRequestBuilder<DailyCheckInDataSynchWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP makes repeated calls harmless: an existing schedule is neither reset nor updated,
        // so a changed request only applies after a cancel.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(DAILY_CHECKIN_SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancelDailyCheckInSyncWorker(context: Context) {
        // Cancelling a name with no work queued does nothing.
        WorkManager.getInstance(context).cancelUniqueWork(DAILY_CHECKIN_SYNC_WORK)
    }

    fun cancelWeeklyCheckinWorker(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WEEKLY_CHECKIN_WORK)
    }

    fun cancelDailyHabitWorker(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(DAILY_HABIT_WORK)
    }
}

package com.valterel.kahunas.data.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valterel.kahunas.base.KahunasWorkManagerHelper
import com.valterel.kahunas.business.FetchHealthDataUseCase
import com.valterel.kahunas.business.SubmitHealthDataUseCase
import com.valterel.kahunas.network.GeneralErrorImplementation
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.valterel.kahunas.supportingFiles.wearables.CheckInType
import kotlin.jvm.internal.Ref
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Sends yesterday's Health Connect data in the background once a day (KahunasWorkManagerHelper
 * schedules it). A failed run is retried; with nobody signed in, or an error no retry can mend,
 * the worker is killed: its periodic work is cancelled.
 */
class DailyCheckInDataSynchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {
    private val fetchHealthDataUseCase: FetchHealthDataUseCase by inject()
    private val submitHealthDataUseCase: SubmitHealthDataUseCase by inject()

    /** True for a server error that says the account can no longer sync. */
    fun shouldKillTheWorker(error: String): Boolean = KILLING_ERRORS.any { error.contains(it, ignoreCase = true) }

    override suspend fun doWork(): Result {
        // Cancelling the periodic work keeps it from running again with nobody signed in.
        if (DataManager.shared.currentUser == null) return kill()
        // Already sent in the last day: succeed without fetching or sending anything.
        if (DataManager.shared.isDataSyncedInLast24Hours()) return Result.success()

        // true: synced (or nothing to send), false: try again later, null: kill the worker
        val isDataSynced = Ref.ObjectRef<Boolean?>().apply { element = true }
        // The handler gets the same Ref, so whatever it sets decides the result below.
        val onError = syncErrorHandler(this, isDataSynced)
        try {
            // Yesterday from its start to its end, the window a daily check-in covers.
            fetchHealthDataUseCase(DateTimeUtils.getYesterdayStartTime(), DateTimeUtils.getYesterdayEndTime(), CheckInType.DAILY)
                .collect { data ->
                    var submitted = false
                    // A submit flow that emits nothing leaves submitted false.
                    submitHealthDataUseCase(data).collect {
                        DataManager.shared.healthDataSynced()
                        submitted = true
                    }
                    // One unsent batch marks the whole run for retry; later batches are still
                    // tried.
                    if (!submitted) isDataSynced.element = false
                }
        } catch (e: Exception) {
            // Fetch and submit errors both go through onError; without it changing the Ref, the
            // run succeeds.
            onError(GeneralErrorImplementation().getError(e))
        }
        return when (isDataSynced.element) {
            true -> Result.success()
            false -> Result.retry()
            null -> kill()
        }
    }

    private fun kill(): Result {
        // Cancel first, so the failure does not lead to another scheduled run.
        KahunasWorkManagerHelper.cancelDailyCheckInSyncWorker(applicationContext)
        return Result.failure()
    }

    companion object {
        /**
         * Matched as substrings, ignoring case.
         */
        private val KILLING_ERRORS = listOf("account is deactivated", "user not found")
    }
}

/*
 * Creates an error callback for the check-in sync worker that records the sync outcome in a shared
 * reference and returns the error unchanged.
 */
package com.valterel.kahunas.data.worker

import com.valterel.kahunas.base.common.error.ErrorEntity
import kotlin.jvm.internal.Ref

// A null result signals that the worker should be killed.
internal fun syncErrorHandler(worker: DailyCheckInDataSynchWorker, isDataSynced: Ref.ObjectRef<Boolean?>) = { ex: ErrorEntity ->
    when (ex) {
        is ErrorEntity.ServerError -> {
            // Only server errors the worker judges fatal store null; others store false.
            if (worker.shouldKillTheWorker(ex.error)) {
                isDataSynced.element = null
            } else {
                isDataSynced.element = false
            }
        }

        else -> {
            isDataSynced.element = false
        }
    }
    ex
}

/*
 * Tests DailyCheckInDataSynchWorker's error handling and the outcomes of doWork. syncErrorHandler
 * takes the worker and a shared nullable Boolean reference. For a 422 deactivated-account error it
 * returns that same error and sets the flag to null; for a 500 or a lost connection it sets the
 * flag to false. doWork fails when nobody is signed in and succeeds for a signed-in client with
 * nothing to send.
 */
package com.valterel.kahunas.data.worker

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.data.moduleDeps.healthDataModules
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.testing.ApiSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyCheckInSyncTest {
    @get:Rule
    val session = ApiSession()

    private fun worker() = TestListenableWorkerBuilder<DailyCheckInDataSynchWorker>(session.app).build()

    @Test
    fun aServerErrorThatEndsTheAccountKillsTheWorkerAndAnyOtherErrorRetries() {
        // The flag starts as true, so each change made by an error is visible.
        val synced = Ref.ObjectRef<Boolean?>().apply { element = true }
        val handle = syncErrorHandler(worker(), synced)

        val deactivated = ErrorEntity.ServerError(422, "This account is deactivated")
        assertSame(deactivated, handle(deactivated))
        assertNull(synced.element)

        handle(ErrorEntity.ServerError(500, "Please try again later"))
        assertEquals(false, synced.element)
        // Resetting to null proves that the network error writes false itself, instead of the
        // value simply staying from the 500.
        synced.element = null
        handle(ErrorEntity.NetworkConnection)
        assertEquals(false, synced.element)
    }

    @Test
    fun theWorkerEndsWithNobodySignedInAndSucceedsWhenThereIsNothingToSend() {
        // Sets up the test WorkManager for the app before any worker runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(session.app)
        loadKoinModules(listOf(networkModule, healthDataModules))
        assertEquals(ListenableWorker.Result.failure(), runBlocking { worker().doWork() })

        // Health Connect is not installed here, so there is no data to send
        session.signIn("""{"uuid":"client-9","user_token":"token-9","company":"User"}""")
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
    }
}

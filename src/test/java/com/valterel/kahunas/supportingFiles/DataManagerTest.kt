/*
 * Checks DataManager.shared against a signed-in session. Viewing as a client swaps the current
 * user and token until it is stopped, and logout empties the store and cancels the named work.
 * Stored settings such as section order, health sync time, chat mode and update reminders read
 * back as written. Several checks set stored values directly with saveString or saveLong, to place
 * a timestamp on either side of a boundary.
 */
package com.valterel.kahunas.supportingFiles

import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import android.content.Context
import com.valterel.kahunas.base.KahunasWorkManagerHelper
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    @get:Rule
    val session = ApiSession()

    private val manager get() = DataManager.shared
    private val client = """{"uuid":"client-1","user_token":"t-client","coach_uuid":"coach-1"}"""

    /**
     * A worker that just succeeds; enqueued with a one-day delay, it stays waiting, so only a
     * cancel can change its state.
     */
    class IdleWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork() = Result.success()
    }

    @Test
    fun viewingAsAClientUsesTheClientsTokenUntilItIsStopped() {
        session.signIn("""{"uuid":"coach-1","user_token":"t-coach"}""")
        session.server.put("users", client)
        // session.await turns the callback into a return value; a null error means the switch
        // worked.
        val error = session.await<String?> { done -> manager.startViewAsClient(Gson().fromJson(client, KIOUser::class.java)) { done(it) } }
        assertNull(error)
        assertEquals("client-1", manager.viewAsClientUUID)
        assertEquals("t-client", manager.currentUser?.user_token)
        // The client JSON has no company, so User here is not taken from it.
        assertEquals("User", manager.currentUser?.company)

        // While viewing as a client, updateToken leaves the client's token in place; after
        // stopping, the coach is current again and takes the new token.
        manager.updateToken("t-other")
        assertEquals("t-client", manager.currentUser?.user_token)

        manager.stopViewAsClient()
        assertEquals("coach-1", manager.currentUser?.uuid)
        manager.updateToken("t-new")
        assertEquals("t-new", manager.currentUser?.user_token)
    }

    @Test
    fun viewingAsSomeoneElsesClientFailsWithTheServerMessage() {
        session.signIn("""{"uuid":"coach-2","user_token":"t-coach2"}""")
        session.server.put("users", client)
        val error = session.await<String?> { done -> manager.startViewAsClient(Gson().fromJson(client, KIOUser::class.java)) { done(it) } }
        // The server's refusal comes back as the error text, and the coach stays the current user.
        assertEquals("This client is not yours", error)
        assertEquals("coach-2", manager.currentUser?.uuid)
    }

    @Test
    fun logoutClearsTheStoreAndCancelsTheWorkers() {
        session.signIn("""{"uuid":"coach-1","user_token":"t-coach"}""")
        manager.saveLastUsername("coach@example.org")
        // On a device the manifest's startup provider does this; Robolectric runs no providers.
        WorkManager.initialize(session.app, Configuration.Builder().build())
        try {
            val workManager = WorkManager.getInstance(session.app)
            val names = listOf(KahunasWorkManagerHelper.WEEKLY_CHECKIN_WORK, KahunasWorkManagerHelper.DAILY_HABIT_WORK)
            names.forEach { name ->
                val work = OneTimeWorkRequest.Builder(IdleWorker::class.java).setInitialDelay(1, TimeUnit.DAYS).build()
                // result.get() waits until each request is enqueued; REPLACE keeps a single work
                // per name, which the single() below depends on.
                workManager.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, work).result.get()
            }

            manager.logoutUser()

            assertNull(manager.currentUser)
            assertNull(manager.getLastUsername())
            names.forEach { name ->
                assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork(name).get().single().state)
            }
        } finally {
            // Clears WorkManager's singleton so a later test can initialize it again.
            WorkManagerImpl.setDelegate(null)
        }
    }

    @Test
    fun sectionOrderAndVisibilityRoundTrip() {
        assertFalse(manager.hasCustomSectionsList())
        val sections = arrayListOf(Section.WorkoutPlans, Section.CheckIns, Section.DietPlans)
        val before = sections.map { it.isVisible }
        try {
            // The Section objects and their isVisible flags are shared, so the test flips the
            // flags after saving. The read-back [true, false, true] can then only come from what
            // was stored, and finally restores the old flags.
            sections.forEach { it.isVisible = it != Section.CheckIns }
            manager.saveSectionsList(sections)
            sections.forEach { it.isVisible = true }

            val read = manager.getSectionsList()
            assertEquals(sections, read)
            assertEquals(listOf(true, false, true), read.map { it.isVisible })
        } finally {
            sections.forEachIndexed { i, section -> section.isVisible = before[i] }
        }
    }

    @Test
    fun healthDataCountsAsSyncedOnlyWithinTheLast24Hours() {
        assertFalse(manager.isDataSyncedInLast24Hours())
        manager.healthDataSynced()
        assertTrue(manager.isDataSyncedInLast24Hours())
        // The sync time is kept as the start of today, not the exact moment of the call.
        assertEquals(DateTime.now().withTimeAtStartOfDay().millis, manager.lastHealthDataSyncTime?.millis)

        // A time 25 hours ago is out of range, and so is one an hour in the future.
        manager.saveString(DateTime.now().minusHours(25).toString(), "healthData")
        assertFalse(manager.isDataSyncedInLast24Hours())
        manager.saveString(DateTime.now().plusHours(1).toString(), "healthData")
        assertFalse(manager.isDataSyncedInLast24Hours())
    }

    @Test
    fun theChosenChatModeIsStoredForTheNextLaunch() {
        manager.updateUseNewChat(true)
        assertTrue(manager.getUseNewChat())
    }

    @Test
    fun aCancelledFlexibleUpdateIsRemindedAfterThreeDays() {
        assertTrue(manager.shouldRemindUserAboutFlexibleUpdate())
        manager.saveFlexibleUpdateCancelTimeStamp()
        assertFalse(manager.shouldRemindUserAboutFlexibleUpdate())
        // Three days less one minute since the cancel is still too soon; exactly three days brings
        // the reminder back.
        manager.saveLong("flexibleUpdateTimeStamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) + 60_000)
        assertFalse(manager.shouldRemindUserAboutFlexibleUpdate())
        manager.saveLong("flexibleUpdateTimeStamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
        assertTrue(manager.shouldRemindUserAboutFlexibleUpdate())
    }
}

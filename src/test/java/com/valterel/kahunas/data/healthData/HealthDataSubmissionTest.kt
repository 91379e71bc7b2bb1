/*
 * Runs SubmitHealthDataUseCase for a signed-in client and checks the single health_data request
 * that the test server stores. The outer body carries the user uuid and timezone from the
 * signed-in profile. The inner body carries the user id, the weight as userData, and a list of
 * records, one per field. Each record takes its time window from the snapshot: steps use the day
 * window and sleep uses its own window.
 */
package com.valterel.kahunas.data.healthData

import com.valterel.kahunas.business.SubmitHealthDataUseCase
import com.valterel.kahunas.checkIn.fillCheckIn.model.HealthConnectData
import com.valterel.kahunas.data.moduleDeps.healthDataModules
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.supportingFiles.wearables.WearableFields
import com.valterel.kahunas.testing.ApiSession
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthDataSubmissionTest {
    @get:Rule
    val session = ApiSession()

    @Test
    fun aSnapshotIsSentAsOneRecordPerFieldEachWithItsWindow() {
        loadKoinModules(listOf(networkModule, healthDataModules))
        session.signIn("""{"uuid":"client-9","user_token":"token-9","company":"User","fullName":"Sam","timezone":"Europe/Rome"}""")
        // The arguments are positional. Of the four date strings, the first two are the sleep
        // window and the last two are the day window, as the steps and sleep assertions below
        // show.
        val data = HealthConnectData(
            8123, 420, 2100.5, 80.5, 45, 6400.0, "97.5", 58, 42.0, 14.0, 90, 240, 90, 1.0, 14.0, 1395, 3.0, 44.0, 95,
            "5.4", "120/80", "1700", "600", "18", "40", "60", "3", "70", "0", "0",
            "2024-03-03T18:00Z", "2024-03-04T18:00Z", "2024-03-04T00:00Z", "2024-03-04T23:59:59Z",
        )

        // The use case returns a flow. Collecting all of it shows that it emits exactly one answer
        // for the whole snapshot.
        val answers = runBlocking { KoinJavaComponent.get<SubmitHealthDataUseCase>(SubmitHealthDataUseCase::class.java)(data).toList() }

        assertEquals(1, answers.size)
        // The message id in the answer must be the id the server gave the stored request.
        assertEquals(session.server.all("health_data").single()["id"].asString, answers.single().sendMessageResponse?.sendMessageResult?.messageId)
        val sent = session.server.all("health_data").single()["body"].asJsonObject
        assertEquals("client-9", sent["user_uuid"].asString)
        assertEquals("Europe/Rome", sent["timezone"].asString)
        val body = sent["body"].asJsonObject
        assertEquals("client-9", body["userId"].asString)
        assertEquals("80.5", body["userData"].asJsonObject["weight"].asJsonObject["value"].asString)
        val records = body["healthData"].asJsonObject["records"].asJsonArray.map { it.asJsonObject }
        // The expected 30 equals the number of values passed before the four date strings.
        assertEquals(30, records.size)
        val steps = records.single { it["type"].asString == WearableFields.FIELD_STEPS.value }
        assertEquals(listOf("8123", "2024-03-04T00:00Z", "2024-03-04T23:59:59Z"), listOf("value", "startDate", "endDate").map { steps[it].asString })
        val sleep = records.single { it["type"].asString == WearableFields.FIELD_SLEEP_DURATION.value }
        assertEquals(listOf("420", "2024-03-03T18:00Z", "2024-03-04T18:00Z"), listOf("value", "startDate", "endDate").map { sleep[it].asString })
    }
}

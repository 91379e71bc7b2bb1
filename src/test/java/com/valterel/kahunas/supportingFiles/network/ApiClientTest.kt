/*
 * Drives ApiClient calls through an ApiSession, which runs this test's application, Koin,
 * DataManager and a local server. Each test signs a user in on the server and sets server records
 * or settings, then runs one call with session.call. The Outcome it returns has a null code for
 * onResponse. For onFailure it carries the code and message: 0 for a server error, -1 for login
 * again, -2 for maintenance, -4 for a forced update and -6 for a transport failure. Other tests
 * read session.server.requests to check the query and headers ApiClient sent. The session resets
 * isDebuggable, useOldApi and serverKey after each test.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.BuildConfig
import com.valterel.kahunas.dtos.RequestHeaders
import com.valterel.kahunas.network.RequestInterceptor
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.testing.ApiSession
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule
    val session = ApiSession()

    /**
     * token_issued_at is now, so this coach keeps the token t-coach for the whole test, unlike the
     * 0 in the refresh test.
     */
    private val coach = """{"uuid":"coach-1","user_token":"t-coach","token_issued_at":${System.currentTimeMillis()}}"""
    /**
     * The client belongs to coach-1 through coach_uuid, and fullName is what the first test reads
     * back.
     */
    private val client = """{"uuid":"client-1","user_token":"t-client","coach_uuid":"coach-1","fullName":"Ann"}"""

    @Test
    fun aServerStatusFrom1To399AnswersAndAnyOtherFailsWithTheServerMessage() {
        session.signIn(coach)
        session.server.put("users", client)
        val answer = session.call { ApiClient.client("client-1", it) }
        // Success arrives through onResponse, so code is null and the server's user JSON sits in
        // response.data.
        assertNull(answer.code)
        assertEquals("Ann", answer.response!!.data!!.asJsonObject["fullName"].asString)

        val missing = session.call { ApiClient.client("nobody", it) }
        // For an unknown uuid the server fails, and the callback gets code 0 with the server's own
        // message text.
        assertEquals(0, missing.code)
        assertEquals("Client not found", missing.message)
    }

    @Test
    fun forcedUpdateAndMaintenanceFail() {
        session.signIn(coach)
        // An app_version of 1.0 under the server's min_app_version of 2.0 triggers the forced
        // update, code -4.
        DataManager.app_version = "1.0"
        session.server.setting("min_app_version", "2.0")
        val update = session.call { ApiClient.allNotifications(1, it) }
        assertEquals(-4, update.code)
        assertTrue(update.message!!.startsWith("Our latest update is here."))

        // The version gap still holds here, yet the answer is -2, so maintenance wins over the
        // forced update.
        session.server.setting("maintenance_message", "Back at noon")
        val maintenance = session.call { ApiClient.allNotifications(1, it) }
        assertEquals(-2, maintenance.code)
        assertEquals("Back at noon", maintenance.message)
    }

    @Test
    fun aRefreshedTokenIsStoredForTheSignedInUser() {
        // With token_issued_at 0 and a 60 000 ms token_lifetime_ms the token is stale, and the
        // server issues a new one during the call.
        session.signIn("""{"uuid":"coach-1","user_token":"t-old","token_issued_at":0}""")
        session.server.put("notifications", """{"notification_id":"n1","receiver_uuid":"coach-1"}""")
        session.server.setting("token_lifetime_ms", 60_000)
        assertNull(session.call { ApiClient.allNotifications(1, it) }.code)

        // The server now holds exactly one user, and its new token must also be the one
        // DataManager keeps for the signed-in user.
        val newToken = session.server.all("users").single()["user_token"].asString
        assertNotEquals("t-old", newToken)
        assertEquals(newToken, DataManager.shared.currentUser?.user_token)
        // the next call is made with the new token and is accepted
        assertNull(session.call { ApiClient.allNotifications(1, it) }.code)
    }

    @Test
    fun aTokenTheServerNoLongerKnowsAsksToLoginAgain() {
        session.signIn(coach)
        // updateToken stores a token the server never issued, so the call fails with -1 and "Login
        // again".
        DataManager.shared.updateToken("t-revoked")
        val answer = session.call { ApiClient.allNotifications(1, it) }
        assertEquals(-1, answer.code)
        assertEquals("Login again", answer.message)
    }

    @Test
    fun aTransportFailureGivesMinus6WithAFriendlyMessageOrTheRawOneWhenDebugging() {
        session.signIn(coach)
        // With the server stopped the connection fails before any HTTP status exists, which gives
        // -6.
        session.server.stop()
        val answer = session.call { ApiClient.allNotifications(1, it) }
        assertEquals(-6, answer.code)
        assertEquals("Something went wrong.\nPlease try again or contact support for help", answer.message)

        // While debugging, the exception's own text replaces the friendly message, and the code
        // stays -6.
        DataManager.isDebuggable = true
        val raw = session.call { ApiClient.allNotifications(1, it) }
        assertEquals(-6, raw.code)
        assertTrue(raw.message!!, raw.message!!.contains("Failed to connect"))
    }

    @Test
    fun theMainApiSendsTheAppKeyOnlyWhenNotDebuggingAndTheCoachFlagOnlyWhenViewingAsAClientOnTheOldApi() {
        session.signIn(coach)
        session.server.put("users", client)
        // serverKey is the value that travels as the app_key query parameter.
        ApiClient.serverKey = "key-1"
        session.call { ApiClient.allNotifications(1, it) }
        var sent = session.server.requests.last()
        assertEquals(listOf("key-1"), sent.queryValues("app_key"))
        assertEquals(listOf<String>(), sent.queryValues("isCoach"))
        assertEquals("Bearer t-coach", sent.header("Authorization"))
        // Outside debugging the request has app_key and no isCoach, and it carries the coach's
        // token as a Bearer header and exactly one timezone value.
        assertEquals(1, sent.queryValues("timezone").size)

        DataManager.isDebuggable = true
        DataManager.useOldApi = true
        // Viewing as the client on the old API while debugging drops app_key and adds isCoach=1.
        DataManager.shared.startViewAsClient(Gson().fromJson(client, KIOUser::class.java)) {}
        session.call { ApiClient.client("client-1", it) }
        sent = session.server.requests.last()
        assertEquals(listOf<String>(), sent.queryValues("app_key"))
        assertEquals(listOf("1"), sent.queryValues("isCoach"))

        // Once the old API is off, isCoach is no longer sent even while viewing as the client.
        DataManager.useOldApi = false
        session.call { ApiClient.client("client-1", it) }
        assertEquals(listOf<String>(), session.server.requests.last().queryValues("isCoach"))
    }

    @Test
    fun theWorkoutApiAlwaysSendsTheAppKeyAndTheActingUsersToken() {
        session.signIn(coach)
        ApiClient.serverKey = "key-1"
        // isDebuggable is true, yet the workout API still sends app_key, unlike the main API.
        DataManager.isDebuggable = true
        session.call { ApiClient.getAssignedProgram("coach-1", it) }
        val sent = session.server.requests.last()
        assertEquals("workout/clients/coach-1/programs", sent.path)
        assertEquals(listOf("key-1"), sent.queryValues("app_key"))
        // On the workout API the token travels in an auth-user-token header.
        assertEquals("t-coach", sent.header("auth-user-token"))
    }

    @Test
    fun anAuthorizationTheCallerSetIsKeptOnlyWhenItAsksForIt() {
        session.signIn(coach)
        // A bare OkHttp client with only RequestInterceptor and all-null RequestHeaders tests the
        // interceptor's header rules without ApiClient. Its requests still reach the session's
        // server.
        val http = OkHttpClient.Builder().addInterceptor(RequestInterceptor(RequestHeaders(null, null, null))).build()
        // Each response is closed at once; only the recorded request matters.
        fun send(query: String) = http.newCall(
            Request.Builder().url(BuildConfig.HEALTH_DATA_URL + "submit-healthdata$query").header("Authorization", "Bearer own").build()
        ).execute().close()

        // shouldOverRideAuthHeader=true keeps the caller's Authorization, and the flag itself is
        // removed from the query that is sent.
        send("?shouldOverRideAuthHeader=true")
        var sent = session.server.requests.last()
        assertEquals("Bearer own", sent.header("Authorization"))
        assertEquals(listOf<String>(), sent.queryValues("shouldOverRideAuthHeader"))

        // Without the flag, the interceptor replaces the caller's header with the signed-in
        // coach's Bearer token.
        send("")
        sent = session.server.requests.last()
        assertEquals("Bearer t-coach", sent.header("Authorization"))
    }
}

/*
 * Pins GeneralErrorImplementation's mapping of exceptions and HTTP error responses to ErrorEntity
 * values, comparing each result with an expected entity by equality.
 */
package com.valterel.kahunas.network

import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response
import java.net.ConnectException
import java.net.UnknownHostException

class GeneralErrorImplementationTest {
    private val errors = GeneralErrorImplementation()

    @Test
    fun eachThrowableMapsToItsErrorKind() {
        assertEquals(ErrorEntity.JsonSyntaxException, errors.getError(JsonSyntaxException("bad")))
        assertEquals(ErrorEntity.IllegalStateException, errors.getError(IllegalStateException("state")))
        assertEquals(ErrorEntity.NetworkConnection, errors.getError(ConnectException()))
        assertEquals(ErrorEntity.NetworkConnection, errors.getError(UnknownHostException()))
        assertEquals(ErrorEntity.MalFormedJson, errors.getError(MalformedJsonException("json")))
        assertEquals(ErrorEntity.AndroidError, errors.getError(SecurityException()))
        val other = RuntimeException("other")
        // A throwable without a kind of its own comes back wrapped in Unknown and is compared
        // against a wrapper of the same instance.
        assertEquals(ErrorEntity.Unknown(other), errors.getError(other))
    }

    @Test
    fun eachHttpCodeMapsToItsErrorKindAndOthersCarryTheServersMessage() {
        // The lambda hands getHttpErrors the code and a message built from it. For 403 the lambda
        // is ignored in favour of a fixed rate-limit text, while 422, which has no kind of its
        // own, becomes ServerError with that exact code and message.
        fun http(code: Int) = errors.getHttpErrors(Response.error<ApiResponse>(code, "{}".toResponseBody())) { Pair(code, "server says $code") }
        assertEquals(ErrorEntity.BadRequest, http(400))
        assertEquals(ErrorEntity.AuthError, http(401))
        assertEquals(ErrorEntity.ApiRateLimitExceeded("Api Rate Limit Exceeded"), http(403))
        assertEquals(ErrorEntity.NotFound, http(404))
        assertEquals(ErrorEntity.UnSupportedMediaType, http(415))
        assertEquals(ErrorEntity.InternalServerError, http(500))
        assertEquals(ErrorEntity.ServerError(422, "server says 422"), http(422))
    }
}

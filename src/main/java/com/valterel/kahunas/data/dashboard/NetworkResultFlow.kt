package com.valterel.kahunas.data.dashboard

import com.valterel.kahunas.dashaboard.NetworkError
import com.valterel.kahunas.dashaboard.NetworkResult
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.network.Error
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Response

/**
 * A null token still sends the header, with nothing after the prefix.
 */
internal fun bearer(token: String?) = "Bearer ${token ?: ""}"

/**
 * One call as the dashboard sees it: Loading(true), the result, Loading(false). A call that throws
 * (no connection, an answer that does not parse) becomes a Failure with the exception's message.
 */
internal fun <T> networkResultFlow(call: suspend () -> NetworkResult<T>): Flow<NetworkResult<T>> = flow {
    emit(NetworkResult.Loading(true))
    // A call that throws still yields a Failure, so Loading(false) always follows.
    emit(runCatching { call() }.getOrElse { NetworkResult.Failure(NetworkError(null, it.message)) })
    emit(NetworkResult.Loading(false))
}

/**
 * An answer in the envelope: status 1..399 is a success, mapped by map; HTTP 401 means the session
 * is no longer valid (LOGOUT_CODE); any other answer fails with the server's code and message.
 */
internal fun <T> Response<ApiResponse>.toNetworkResult(map: (Response<ApiResponse>) -> T): NetworkResult<T> {
    val body = body()
    // The envelope's message comes first; an error body that does not parse as Error leaves the
    // message null.
    val message = body?.message ?: runCatching { Gson().fromJson(errorBody()?.string(), Error::class.java)?.message }.getOrNull()
    return when {
        // Checked before the body, so a 401 means logout even when a body came with it.
        code() == 401 -> NetworkResult.Failure(NetworkError(NetworkError.LOGOUT_CODE, message))
        // HTTP 200 with status 0 or 400 fails, with the body's code.
        body != null && body.status in 1 until 400 -> NetworkResult.Success(map(this))
        else -> NetworkResult.Failure(NetworkError(body?.code ?: code(), message))
    }
}

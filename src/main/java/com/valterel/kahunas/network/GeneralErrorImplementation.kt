/*
 * Turns failures from network calls into ErrorEntity values, so callers handle a single error
 * type. getError sorts a thrown exception by its runtime type. getHttpErrors sorts a received HTTP
 * response by its status code, and asks the caller for a code and message only when the status has
 * no fixed entity.
 */
package com.valterel.kahunas.network

import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import java.net.ConnectException
import java.net.UnknownHostException
import retrofit2.Response

class GeneralErrorImplementation {

    fun getError(throwable: Throwable): ErrorEntity {
        // Branches are tested top to bottom and the first match wins, so subclasses of
        // IllegalStateException also become ErrorEntity.IllegalStateException. Any type not listed
        // is wrapped in Unknown, which keeps the original throwable.
        return when (throwable) {
            is JsonSyntaxException -> {
                ErrorEntity.JsonSyntaxException
            }

            is IllegalStateException -> {
                ErrorEntity.IllegalStateException
            }

            is ConnectException,
            is UnknownHostException,
                -> {
                ErrorEntity.NetworkConnection
            }

            is MalformedJsonException -> {
                ErrorEntity.MalFormedJson
            }

            is SecurityException -> {
                ErrorEntity.AndroidError
            }

            else -> {
                ErrorEntity.Unknown(throwable)
            }
        }
    }

    fun getHttpErrors(
        errorResponse: Response<ApiResponse>,
        getServerError: () -> Pair<Int, String>,
    ): ErrorEntity {
        // Only 400, 401, 403, 404, 415 and 500 have fixed entities. Any other status, such as 502,
        // falls through to ServerError, which is built from the pair getServerError returns; the
        // lambda is invoked once for the code and again for the message.
        return when (errorResponse.code()) {
            400 -> ErrorEntity.BadRequest
            401 -> ErrorEntity.AuthError
            403 -> ErrorEntity.ApiRateLimitExceeded("Api Rate Limit Exceeded")
            404 -> ErrorEntity.NotFound
            415 -> ErrorEntity.UnSupportedMediaType
            500 -> ErrorEntity.InternalServerError
            else -> ErrorEntity.ServerError(getServerError.invoke().first, getServerError.invoke().second)
        }
    }
}

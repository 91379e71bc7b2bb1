/*
 * OkHttp interceptor that rewrites each outgoing request before passing it down the chain. It
 * reads the auth-override marker from the URL and then strips it. It appends the app_version and
 * timezone query parameters, plus app_key in non-debuggable builds and isCoach in one case.
 * Finally it applies the auth header through addAuthHeader and adds Connection: close. Values come
 * from DataManager, ApiClient and DateTimeUtils at call time, so every request reflects their
 * current state.
 */
package com.valterel.kahunas.network

import com.valterel.kahunas.dtos.RequestHeaders
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.addAuthHeader
import com.valterel.kahunas.supportingFiles.network.containsShouldOverRideAuthHeader
import com.valterel.kahunas.supportingFiles.network.removeShouldOverRideQueryParam
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class RequestInterceptor(
    private val requestHeaders: RequestHeaders,
) : Interceptor {
    private val contentType = "application/json"

    override fun intercept(chain: Interceptor.Chain): Response = getResponse(chain)

    private fun getResponse(chain: Interceptor.Chain): Response {
        return chain.proceed(addQueryParams(chain))
    }

    private fun addQueryParams(chain: Interceptor.Chain): Request {
        val request = chain.request()
        // The flag must be read before removeShouldOverRideQueryParam, because the rewritten URL
        // no longer carries the marker.
        val shouldOverrideAuth = request.url.containsShouldOverRideAuthHeader()
        val url = request.url.removeShouldOverRideQueryParam().newBuilder()

        // isCoach=1 is added only when viewAsClientUUID is set and non-empty and useOldApi is
        // true. A null or empty UUID skips it whatever the API flag says.
        DataManager.shared.viewAsClientUUID?.takeIf { it.isNotEmpty() }?.let {
            if (DataManager.useOldApi) {
                url.addQueryParameter("isCoach", "1")
            }
        }
        if (!DataManager.isDebuggable) url.addQueryParameter("app_key", ApiClient.serverKey)
        url.addQueryParameter("app_version", DataManager.app_version)
        url.addQueryParameter("timezone", DateTimeUtils.currentTimezone.toString())

        val requestBuilder =
            url.build()
                .let {
                    request.newBuilder().url(it)
                }
        // The override flag taken from the original URL is applied here, after the URL has already
        // been replaced by the rewritten one.
        requestBuilder.addAuthHeader(shouldOverrideAuth)
        return requestBuilder
            .addHeader("Connection", "close")
            .build()
    }

    private fun createResponse(
        chain: Interceptor.Chain,
        jsonResponse: String,
        code: Int,
    ): Response {
        return Response
            .Builder()
            .code(code)
            .message(jsonResponse)
            .request(chain.request())
            .protocol(Protocol.HTTP_1_0)
            .body(jsonResponse.toResponseBody(null))
            .addHeader("content-type", contentType)
            .build()
    }
}

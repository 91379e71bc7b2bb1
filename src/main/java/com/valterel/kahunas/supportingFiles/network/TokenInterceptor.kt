/*
 * Does the same request rewriting as ApiRequestInterceptor but without the coach and debug checks.
 * app_key, app version and timezone are always appended. The current user's token is sent as a
 * header alongside the auth headers and Connection: close.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TokenInterceptor : Interceptor {


    @Throws(IOException::class, CloneNotSupportedException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()

        //Adding query param key - value pair
        val urlBuilder: HttpUrl.Builder = originalRequest.url.newBuilder()
        // Added even in debuggable builds.
        urlBuilder.addQueryParameter("app_key", ApiClient.serverKey)
        urlBuilder.addQueryParameter("app_version", DataManager.app_version)
        urlBuilder.addQueryParameter("timezone", DateTimeUtils.getCurrentTimezone().toString())




        //Getting the requestBuilder from original request object
        val url: HttpUrl = urlBuilder.build()
        val requestBuilder: Request.Builder = originalRequest.newBuilder().url(url)

        //Add auth headers
        requestBuilder.addAuthHeader()
        // addHeader appends rather than replaces. With no current user the header is still sent,
        // with an empty value.
        requestBuilder.addHeader(KahunasConstants.AuthUserToken,
        DataManager.shared.currentUser?.user_token ?: "")
        requestBuilder.addHeader("Connection", "close")
        //Building new request object from requestBuilder
        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}

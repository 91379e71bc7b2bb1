/*
 * Rewrites each outgoing OkHttp request. It appends coach, app key, version and timezone query
 * parameters, reading them from DataManager on every call. It then copies the request with that
 * URL, adds auth and Connection headers, and passes it down the chain.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ApiRequestInterceptor : Interceptor {


    @Throws(IOException::class, CloneNotSupportedException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()

        //Adding query param key - value pair
        val urlBuilder: HttpUrl.Builder = originalRequest.url.newBuilder()

        // isCoach is added only when a view-as-client UUID is set and the old API is enabled; if
        // either is false, it is left out.
        if(!DataManager.shared.getViewAsClientUUID().isNullOrEmpty() &&  DataManager.useOldApi){
            urlBuilder.addQueryParameter("isCoach", "1")
        }
        // Debuggable builds send no app_key.
        if(!DataManager.isDebuggable()){
            urlBuilder.addQueryParameter("app_key", ApiClient.serverKey)
        }
        urlBuilder.addQueryParameter("app_version", DataManager.app_version)

        //--add time zone to all future requests
        urlBuilder.addQueryParameter("timezone", DateTimeUtils.getCurrentTimezone().toString())




        //Getting the requestBuilder from original request object
        val url: HttpUrl = urlBuilder.build()
        val requestBuilder: Request.Builder = originalRequest.newBuilder().url(url)

        //Add auth headers
        requestBuilder.addAuthHeader()
        // Connection: close asks the server to end the connection after this response, so the
        // connection is not reused.
        requestBuilder.addHeader("Connection", "close")
        //Building new request object from requestBuilder
        val request = requestBuilder.build()
        return chain.proceed(request)

    }
}

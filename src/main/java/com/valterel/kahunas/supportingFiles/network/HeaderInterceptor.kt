/*
 * Adds headers to every outgoing OkHttp request and then passes it on down the chain. The auth
 * header and the REFER header are added to any request with a non-empty URL. The user token header
 * is added only when the URL contains the Laravel base URL.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        val requestUrl = chain.request().url

        if (requestUrl.toString().isNotEmpty()) {
            requestBuilder.addAuthHeader()
            // This is a plain substring test, so it matches the base URL anywhere in the full
            // request URL.
            if (requestUrl.toString().contains(ApiClient.BASE_URL.laravelUrl)) {
                val  currentUser: KIOUser? = DataManager.shared.currentUser
                val token: String? = currentUser?.user_token
                // When there is no current user or no token, the header is still sent, with an
                // empty value.
                requestBuilder.addHeader(
                    KahunasConstants.AuthUserToken,
                    token ?: ""
                )
            }
            requestBuilder.addHeader(
                KahunasConstants.REFER,
                ApiClient.BASE_URL.url
            )
        }
        val request: Request =
            requestBuilder.build()
        // The headers are copied onto a new Request built from the original, because the original
        // request is never changed.
        return chain.proceed(request)
    }
}

package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.supportingFiles.DataManager
import okhttp3.HttpUrl
import okhttp3.Request

private const val AUTHORIZATION = "Authorization"
private const val OVERRIDE_AUTH_PARAM = "shouldOverRideAuthHeader"

/**
 * Sets the Authorization header to the signed-in session: the auth key, or else the signed-in
 * user's token. With shouldOverrideAuth, an Authorization header the caller set itself is kept.
 */
fun Request.Builder.addAuthHeader(shouldOverrideAuth: Boolean = false): Request.Builder {
    if (shouldOverrideAuth && build().header(AUTHORIZATION) != null) return this
    val key = DataManager.authKey.ifEmpty { DataManager.shared.getCurrentUserUseCase()?.user_token ?: "" }
    if (key.isNotEmpty()) header(AUTHORIZATION, "Bearer $key")
    return this
}

fun HttpUrl.containsShouldOverRideAuthHeader(): Boolean = queryParameter(OVERRIDE_AUTH_PARAM) == "true"

fun HttpUrl.removeShouldOverRideQueryParam(): HttpUrl =
    newBuilder().removeAllQueryParameters(OVERRIDE_AUTH_PARAM).build()

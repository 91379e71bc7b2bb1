package com.valterel.kahunas.business

import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse

/** The signed-in user's unread chat messages; onResult gets null when the count could not be read. */
class MessagesUnreadBadgeCountUseCase {
    operator fun invoke(onResult: (Int?) -> Unit) = ApiClient.messagesUnreadCount(object : ApiHelper.ApiRequestCallback {
        override fun onResponse(response: ApiResponse?) =
            onResult(runCatching { response?.data?.asJsonObject?.get("count")?.asInt }.getOrNull())

        override fun onFailure(code: Int?, message: String?, response: ApiResponse?) = onResult(null)
    })
}

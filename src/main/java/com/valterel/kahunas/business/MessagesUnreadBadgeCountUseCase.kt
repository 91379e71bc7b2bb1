package com.valterel.kahunas.business

import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse

/** Asks the server how many chat messages wait unread for the user; null when it can't tell. */
class MessagesUnreadBadgeCountUseCase {

    operator fun invoke(onResult: (Int?) -> Unit) {
        ApiClient.messagesUnreadCount(object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                onResult(runCatching { response?.data?.asJsonObject?.get("unread_count")?.asInt }.getOrNull())
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                onResult(null)
            }
        })
    }
}

package com.valterel.kahunas.data.business

import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper

/**
 * Sends the device's push token (by default the one FCM last gave, DataManager.fcmToken) to the
 * server for the signed-in user; with no token or no signed-in user there is nothing to send.
 */
class UpdatePushTokenUseCase {
    /**
     * The default is read on each call, so it is the token FCM gave most recently.
     */
    operator fun invoke(token: String = DataManager.fcmToken, callback: ApiHelper.ApiRequestCallback? = null) {
        // In both cases the callback is never called.
        if (token.isEmpty() || DataManager.shared.currentUser == null) return
        ApiClient.updatePushToken(token, callback)
    }
}

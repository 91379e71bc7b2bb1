/*
 * Copies the server's feature-flag response into the flags held on DataManager. On success the
 * response data is parsed with Gson into FeatureFlagging and four flags are set from it; if the
 * response, its data or feature_flags is null, nothing changes. On failure only the new-chat flag
 * is reset through DataManager.shared, and the other flags keep their previous values.
 */
package com.valterel.kahunas.base.common.base

import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.FeatureFlagging
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson

internal class FeatureFlaggingCallback : ApiHelper.ApiRequestCallback {

    override fun onResponse(response: ApiResponse?) {
        response?.data?.let {
            val featureFlagging = Gson().fromJson(it, FeatureFlagging::class.java)
            // The nutrition flag is inverted: enable_new_nutrition.enabled = true gives
            // useOldAPINutrition = false.
            featureFlagging?.feature_flags?.let { flags ->
                // A missing flag counts as disabled
                DataManager.useOldAPINutrition =
                    flags.enable_new_nutrition?.let { enableNewNutrition -> !enableNewNutrition.enabled } ?: false

                DataManager.useNewChat =
                    flags.enable_getstream_chat?.let { enableGetstreamChat -> enableGetstreamChat.enabled } ?: false

                DataManager.enableGroupChat =
                    flags.enable_group_chat?.let { enableGroupChat -> enableGroupChat.enabled } ?: false

                DataManager.enableCheckInReply =
                    flags.enable_reply_message?.let { enableReplyMessage -> enableReplyMessage.enabled } ?: false
            }
        }
    }

    override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
        DataManager.shared.updateUseNewChat(false)
    }
}

/*
 * Runs FeatureFlaggingCallback against ApiSession's fake server through ApiClient.getFeatureFlags,
 * then checks four DataManager flags, once for a successful reply and once for a failed one.
 */
package com.valterel.kahunas.base.common.base

import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.testing.ApiSession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureFlaggingCallbackTest {
    @get:Rule
    val session = ApiSession()

    private fun flags() = listOf(DataManager.useOldAPINutrition, DataManager.useNewChat, DataManager.enableGroupChat, DataManager.enableCheckInReply)

    @Test
    fun theServersFlagsAreAppliedAndAMissingFlagCountsAsOff() {
        val on = mapOf("enabled" to true)
        session.server.setting("feature_flags", mapOf("enable_new_nutrition" to on, "enable_group_chat" to on, "enable_reply_message" to on))
        session.call(FeatureFlaggingCallback()) { ApiClient.getFeatureFlags(it) }
        // enable_new_nutrition being on gives useOldAPINutrition false, while useNewChat has no
        // flag in this reply and ends false.
        assertEquals(listOf(false, false, true, true), flags())
    }

    @Test
    fun aFailedCallTurnsOnlyTheNewChatOff() {
        DataManager.useOldAPINutrition = true
        DataManager.enableGroupChat = true
        // Setting maintenance_message is expected to make the call fail; afterwards only
        // useNewChat is cleared, and the two flags set above keep their true values.
        session.server.setting("maintenance_message", "Back at noon")
        session.call(FeatureFlaggingCallback()) { ApiClient.getFeatureFlags(it) }
        assertEquals(listOf(true, false, true, false), flags())
    }
}

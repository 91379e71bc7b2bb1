/*
 * Checks that GleapHelper sets Gleap's activation methods from the value saved under
 * "kGleapMethod": no saved value or "Shake" gives shake only, and "None" or "Triple Tap" give no
 * methods. The feedback button is forced on before each update, so each pass also shows that the
 * update hides it. Disabling afterwards clears every activation method.
 */
package com.valterel.kahunas.data.gleap

import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import io.gleap.Gleap
import io.gleap.GleapActivationMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GleapHelperTest {
    @get:Rule
    val session = ApiSession()

    @Test
    fun theSavedReportIssueMethodIsAppliedOnlyShakeOpensGleap() {
        val shake = listOf(GleapActivationMethod.SHAKE)
        val expected = listOf(null to shake, "Shake" to shake, "None" to emptyList(), "Triple Tap" to emptyList())
        for ((saved, methods) in expected) {
            // A null entry deletes the key, so the case with no saved choice is tested the same
            // way as the saved ones.
            if (saved == null) DataManager.shared.deleteSavedString("kGleapMethod") else DataManager.shared.saveString(saved, "kGleapMethod")
            Gleap.getInstance().showFeedbackButton(true)
            GleapHelper.updateGleapActivationMethod()
            assertEquals(saved, methods, Gleap.getInstance().activationMethods)
            assertFalse(Gleap.getInstance().isFeedbackButtonShown)
        }
        GleapHelper.disableGleap()
        assertEquals(emptyList<GleapActivationMethod>(), Gleap.getInstance().activationMethods)
    }
}

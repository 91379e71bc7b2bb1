/*
 * Decides whether the Gleap feedback SDK can be opened by reading the user's saved choice from
 * DataManager and mapping it onto the SDK's activation methods. Each call catches Exception and
 * prints its stack trace, so a failure inside the Gleap SDK does not reach the caller.
 */
package com.valterel.kahunas.data.gleap

import com.valterel.kahunas.supportingFiles.DataManager

import io.gleap.Gleap
import io.gleap.GleapActivationMethod

object GleapHelper {
    private val currentActivationMethod: String?
        get() = DataManager.shared.getSavedString("kGleapMethod")

    fun disableGleap() {
        try {
            Gleap.getInstance().setActivationMethods(arrayOf())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateGleapActivationMethod() {
        try {
            Gleap.getInstance().showFeedbackButton(false)
            val currentActivationMethod = currentActivationMethod
            // The feedback button is hidden in every case. NONE and TRIPLE_TAP clear all
            // activation methods, and any other saved value enables shake.
            if (currentActivationMethod == KIOGleapActivationMethod.NONE.value ||
                currentActivationMethod == KIOGleapActivationMethod.TRIPLE_TAP.value
            ) {
                Gleap.getInstance().setActivationMethods(arrayOf())
            } else {
                Gleap.getInstance().setActivationMethods(arrayOf(GleapActivationMethod.SHAKE))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/*
 * Builds the NavDirections a check-in page hands to its NavController: each factory pairs a fixed
 * action id from the navigation resources with a Bundle whose keys are the argument names the
 * destination reads.
 */
package com.valterel.kahunas.checkIn.viewCheckIn.viewCheckInPage

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.valterel.kahunas.R

/** The actions from a check-in page to the coach's Q&A and check-in forms, with their arguments. */
class ViewCheckInFragmentDirections private constructor() {

    /**
     * NavController takes actionId to choose the action and arguments as the destination's
     * arguments.
     */
    private class Action(override val actionId: Int, override val arguments: android.os.Bundle) : NavDirections

    companion object {
        fun actionViewCheckInFragmentToAddQnaFragment(
            form: String?, hideMenuButtons: Boolean, isODialog: Boolean, showTopAction: Boolean
        ): NavDirections = Action(
            R.id.action_viewCheckInFragment_to_addQnaFragment,
            bundleOf("form" to form, "hideMenuButtons" to hideMenuButtons, "isODialog" to isODialog, "showTopAction" to showTopAction)
        )

        /**
         * form and checkIn may be null here, but title must always be given.
         */
        fun actionViewCheckInFragmentToAddCheckInFragment(
            form: String?, checkIn: String?, isEdit: Boolean, title: String, hideMenuButtons: Boolean, showTopAction: Boolean
        ): NavDirections = Action(
            R.id.action_viewCheckInFragment_to_addCheckInFragment,
            bundleOf(
                "form" to form, "checkIn" to checkIn, "isEdit" to isEdit, "title" to title,
                "hideMenuButtons" to hideMenuButtons, "showTopAction" to showTopAction
            )
        )
    }
}

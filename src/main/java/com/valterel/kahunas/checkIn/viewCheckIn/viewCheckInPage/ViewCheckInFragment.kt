/*
 * Shows one check-in by putting it into the activity-scoped shared view model and then handing
 * display and loading to a provider. The check-in comes either from parcelable reply parameters in
 * the fragment arguments, which carry only its UUID, or from the checkIn property set before the
 * view exists. The shared model is filled before the provider is built, because the provider's
 * setup reads it to decide what to fetch.
 */
package com.valterel.kahunas.checkIn.viewCheckIn.viewCheckInPage

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.chat.newChat.ChatConstants
import com.valterel.kahunas.chat.newChat.data.CheckInReplyParams
import com.valterel.kahunas.checkIn.viewCheckIn.ViewCheckInShareViewModel
import com.valterel.kahunas.databinding.FragmentViewCheckInBinding
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOUser

class ViewCheckInFragment: BaseFragment<FragmentViewCheckInBinding>(FragmentViewCheckInBinding::inflate) {
    private val viewModel: ViewCheckInShareViewModel by activityViewModels()
    var provider: ViewCheckInProvider? = null
    var checkIn: KIOCheckIn? = null
    var checkInReplyParams: CheckInReplyParams? = null
    var currentUser: KIOUser? = null
    var isQna: Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkForArguments()

        provider = ViewCheckInProvider(this, viewModel)

    }

    /**
     * With reply parameters present, a check-in holding only their UUID is published; otherwise
     * checkIn is published as is, so a null there leaves nothing to fetch.
     */
    private fun checkForArguments() {
        if (arguments?.containsKey(ChatConstants.MESSAGE_LIST_VIEW_CHECK_IN_PARAMS) == true) {
            checkInReplyParams =
                arguments?.getParcelable(ChatConstants.MESSAGE_LIST_VIEW_CHECK_IN_PARAMS)
            viewModel.currentCheckIn.value =
                KIOCheckIn(null, checkInReplyParams?.currentCheckInUUID)
        } else {
            viewModel.currentCheckIn.value = checkIn
        }
    }
}

/*
 * Shows one check-in in a preview screen. On view creation it seeds the activity-scoped shared
 * view model with a check-in, then builds the provider that wires the view and loads the full
 * record. The seed comes from the parcelable reply params in the arguments if present, otherwise
 * from the checkIn field the caller set beforehand. Arguments must be read before the provider is
 * built, since its constructor reads checkInReplyParams and the seeded value.
 */
package com.valterel.kahunas.chat.newChat.feature.checkinPreview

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

class CheckInPreviewFragment : BaseFragment<FragmentViewCheckInBinding>(FragmentViewCheckInBinding::inflate) {

    /**
     * Scoped to the activity, so the same currentCheckIn is shared with other fragments of that
     * activity.
     */
    private val viewModel: ViewCheckInShareViewModel by activityViewModels()

    var checkInReplyParams: CheckInReplyParams? = null
    var currentUser: KIOUser? = null
    var checkIn: KIOCheckIn? = null
    var isQna: Boolean = false
    var provider: CheckInPreviewProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkForArguments()
        // Built only after seeding, because the provider's init takes the uuid to fetch from
        // currentCheckIn.
        provider = CheckInPreviewProvider(this, viewModel)
    }

    private fun checkForArguments() {
        if (arguments?.containsKey(ChatConstants.MESSAGE_LIST_VIEW_CHECK_IN_PARAMS) == true) {
            checkInReplyParams = arguments?.getParcelable(ChatConstants.MESSAGE_LIST_VIEW_CHECK_IN_PARAMS)
            // Only the uuid is known here; the other fields stay empty until the fetch fills them.
            viewModel.currentCheckIn.value = KIOCheckIn(uuid = checkInReplyParams?.currentCheckInUUID)
        } else {
            // If the caller never set checkIn, this posts null and no fetch follows.
            viewModel.currentCheckIn.value = checkIn
        }
    }
}

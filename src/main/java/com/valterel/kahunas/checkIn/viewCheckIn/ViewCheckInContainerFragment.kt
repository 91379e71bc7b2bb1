/*
 * Reads a check-in, a user and a QnA flag from the fragment's arguments into a view model shared
 * at activity scope, decoding the first two from JSON with the injected Gson. It then builds the
 * provider from this fragment and that view model.
 */
package com.valterel.kahunas.checkIn.viewCheckIn

import android.os.Bundle
import android.view.View
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentViewCheckInContainerBinding
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson
import androidx.fragment.app.activityViewModels
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ViewCheckInContainerFragment :
  BaseFragment<FragmentViewCheckInContainerBinding>(FragmentViewCheckInContainerBinding::inflate), KoinComponent {

  val viewModel: ViewCheckInShareViewModel by activityViewModels()
  private val gson: Gson by inject()
  var provider: ViewCheckInContainerProvider? = null

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The arguments are written before the provider is built, so they are in place when it is
    // created. Without arguments, the view model keeps whatever values it already held.
    this.arguments?.let {
      viewModel.currentCheckIn.value =
        gson.fromJson(it.getString("checkIn"), KIOCheckIn::class.java)
      viewModel.currentUser.value = gson.fromJson(it.getString("user"), KIOUser::class.java)
      viewModel.isQnA = it.getBoolean("isQnA")
    }
    provider = ViewCheckInContainerProvider(this, viewModel)
  }
}

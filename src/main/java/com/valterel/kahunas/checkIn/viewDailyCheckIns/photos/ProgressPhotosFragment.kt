package com.valterel.kahunas.checkIn.viewDailyCheckIns.photos

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentProgressPhotosBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

/**
 * A client's progress photos by check-in, with Compare to see two side by side (destination
 * viewDailyCheckInsFragment; arg user as JSON, else the signed-in user).
 */
class ProgressPhotosFragment : BaseFragment<FragmentProgressPhotosBinding>(FragmentProgressPhotosBinding::inflate) {
    /**
     * Null until the view is created; a new provider is made for each new view.
     */
    var provider: ProgressPhotosProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this)[ProgressPhotosViewModel::class.java]
        // A missing user argument parses to null and falls back to the signed-in user.
        viewModel.currentUser.value = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java) ?: DataManager.shared.currentUser
        // Built after currentUser is set, so the user is already in place for the provider.
        provider = ProgressPhotosProvider(this, viewModel)
    }
}

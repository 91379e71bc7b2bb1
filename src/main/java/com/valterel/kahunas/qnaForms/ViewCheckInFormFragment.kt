/*
 * Shows a check-in or Q&A form that arrives as JSON in the fragment arguments. Setup runs only
 * when both the binding and its header view exist. It then gets the view model, decodes the
 * "checkInForm" argument into currentCheckIn, reads "plansSection" as the section type, and
 * finally builds the provider. That order matters because the provider reads headerViewBinding,
 * currentCheckIn and type inside its constructor.
 */
package com.valterel.kahunas.qnaForms

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentViewCheckInFormBinding
import com.valterel.kahunas.databinding.HeaderViewBinding
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

//============================================================================================================//

class ViewCheckInFormFragment : BaseFragment<FragmentViewCheckInFormBinding>(
    FragmentViewCheckInFormBinding::inflate) {
    lateinit var viewModel : ViewCheckInFormViewModel
    lateinit var headerViewBinding: HeaderViewBinding
    var provider: ViewCheckInFormProvider? = null


    //========================================================================================================//
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the binding or header is null, nothing is set up: the lateinit fields stay
        // uninitialized, so reading them would throw, and provider stays null.
        this.binding?.let { binding ->
            binding.headerView?.let { header ->
                this.headerViewBinding = header
                this.viewModel = ViewModelProvider(this).get(ViewCheckInFormViewModel::class.java)
                // Gson returns null for a null string, so a missing argument leaves currentCheckIn
                // null and the provider makes no request.
                this.viewModel.currentCheckIn.value = Gson().fromJson(this.arguments?.getString("checkInForm") ,
                    KIOCheckInForm::class.java)
                // A missing or non-Section value becomes null here, which makes the provider skip
                // loading.
                this.viewModel.type = this.arguments?.getSerializable("plansSection") as? Section
                this.provider = ViewCheckInFormProvider(this , this.viewModel)
            }
        }
    }

    //========================================================================================================//
}

//============================================================================================================//

/*
 * Shows a full-screen editor for a single text field and sends the edited text to the server.
 * onViewCreated copies the text, title, section type and user from the fragment arguments into a
 * ViewModel, then fills and themes the views. savePressed chooses an ApiClient call based on the
 * section type, and on success it pops the top navigation back stack.
 */
package com.valterel.kahunas.textView

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentEditTextBinding
import com.valterel.kahunas.supportingFiles.Extensions.closeSoftKeyboard
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

class EditTextFragment : BaseFragment<FragmentEditTextBinding>(FragmentEditTextBinding::inflate) {

    /**
     * Scoped to this fragment, so it survives configuration changes. The guards in onViewCreated
     * rely on this to avoid overwriting values already loaded.
     */
    private var viewModel: TextViewViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(this)[TextViewViewModel::class.java]

        // Only an empty value is refilled from the arguments. An empty stored text therefore
        // simply reloads the same empty argument.
        if(viewModel?.text.isNullOrEmpty())
            viewModel?.text = arguments?.getString("text") ?: ""

        if(viewModel?.title.isNullOrEmpty())
            viewModel?.title = arguments?.getString("title") ?: ""

        // Both type and user are parsed only while type is null. If the type argument is missing
        // or not a Section, the cast yields null and this block runs again on the next view
        // creation.
        if(viewModel?.type == null) {
            viewModel?.type = arguments?.get("type") as? Section
            // Gson returns null for a null JSON string, which leaves currentUser null, and
            // savePressed then does nothing.
            viewModel?.currentUser = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
        }

        setData()
        setTheme()

        binding?.headerView?.backButton?.setOnClickListener {
            activity?.onBackPressed()
        }

        binding?.saveButton?.setOnClickListener {
            savePressed()
        }
    }

    fun setData() {
        // For example, the title "Notes" produces "Edit Notes".
        binding?.headerView?.titleTextView?.text = "Edit ${viewModel?.title.orEmpty()}"
        // The stored text is edited as it is, markup included, so saving the field's text keeps
        // links and formatting.
        binding?.editText?.setText(viewModel?.text.orEmpty())
    }

    fun setTheme() {
        // The block runs only when an accent color exists, and this is that color value.
        KIOThemeManager.shared.accentColor()?.apply {
            binding?.headerView?.backButton?.imageTintList = ColorStateList.valueOf(this)
            binding?.saveButton?.setTextColor(this)
        }
    }

    /**
     * Saving requires a non-empty user uuid. Only the Notes and Cardio sections trigger a request,
     * so any other section gives no request and no feedback.
     */
    fun savePressed() {
        val currentUserId = viewModel?.currentUser?.uuid

        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                activity?.apply {
                    // Runs only while the fragment is attached. Pressing Ok dismisses the alert
                    // and then pops the top navigation controller's back stack.
                    showAlert("", "Saved successfully", "Ok") { alert, which ->
                        alert.dismiss()
                        context?.getActivity()?.topNavController()?.apply {
                            popBackStack()
                        }
                    }
                }
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                activity?.showFailureMessage(message)
            }

        }

        if(!currentUserId.isNullOrEmpty()) {
            // The keyboard is closed before the request, so it does not cover the alert that
            // follows.
            activity?.closeSoftKeyboard(binding?.editText)

            if(viewModel?.type == Section.Notes) {
                ApiClient.saveNotes(currentUserId, binding?.editText?.text.toString(), callback)
            }
            else if(viewModel?.type == Section.Cardio) {
                ApiClient.saveCardioNotes(currentUserId, binding?.editText?.text.toString(), callback)
            }
        }
    }
}

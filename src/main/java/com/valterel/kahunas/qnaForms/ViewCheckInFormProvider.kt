/*
 * Connects the form screen's views to its view model and refreshes the form from the server.
 * Construction runs initTargets and then loadData. The back button pops the top navigation
 * controller, and an observer on currentCheckIn sends the title and field descriptions to the
 * presenter on every change. loadData sends the form's uuid to the endpoint that matches the view
 * model's section type. A successful response replaces currentCheckIn, which fires the observer
 * again. The fragment's headerViewBinding and view lifecycle must be ready before this class is
 * built.
 */
package com.valterel.kahunas.qnaForms

import androidx.navigation.NavHostController
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

//============================================================================================================//

class ViewCheckInFormProvider (var controller: ViewCheckInFormFragment , var viewModel : ViewCheckInFormViewModel) {
    private var  presenter = ViewCheckInFormPresenter(controller)

    //========================================================================================================//
    init {
        // The observer is registered before the request; LiveData also delivers the value the
        // fragment already set once the view lifecycle is started.
        initTargets()
        loadData()
    }

    //========================================================================================================//
    private fun initTargets () {
        controller.headerViewBinding.backButton.setOnClickListener {
            (controller.context)?.let { context ->
                Extensions.getActivity(context)?.let {
                    // If the context, activity or navigation controller is missing, the tap does
                    // nothing.
                    Extensions.topNavController(it)?.let {navController->
                        if(navController !is NavHostController)
                            navController.popBackStack()
                        else
                            navController.popBackStack()
                    }
                }
            }
        }

        // Bound to the view lifecycle, so updates stop when the view is destroyed; a null form or
        // title shows an empty title, and the field descriptions pass through as given, possibly
        // null.
        viewModel.currentCheckIn.observe(controller.viewLifecycleOwner , {
            form ->
            presenter?.setTitle(this.viewModel.currentCheckIn.value?.title ?: "")
            presenter?.updateItems(form?.fieldsDescription)
        })
    }

    //========================================================================================================//
    fun loadData () {
        // With no form or no uuid, no request is sent and the screen keeps only what the arguments
        // supplied.
        this.viewModel.currentCheckIn.value?.uuid?.let { uuid ->
            val callback = object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    // A malformed or missing data object is printed or dropped, leaving the
                    // current form on screen.
                    try {
                        this@ViewCheckInFormProvider.viewModel.currentCheckIn.value =
                            Gson().fromJson(response?.data?.asJsonObject ,
                                KIOCheckInForm::class.java) ?: return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    // Messages containing "found" in any case, such as "Not Found", stay silent,
                    // while "Timeout" or a null message (treated as "") shows the failure message.
                    if(!(message ?: "").contains("found" , ignoreCase = true)) {
                        controller.activity?.let {
                            Extensions.showFailureMessage(it, message)
                        }
                    }
                }
            }
            // Check-ins and Q&A forms use different endpoints; a null or other section sends
            // nothing.
            when(this@ViewCheckInFormProvider.viewModel.type) {
                Section.CheckIns -> ApiClient.viewCheckInForm(uuid , callback)
                Section.QnA -> ApiClient.viewQnAForm(uuid , callback)
                else -> {}
            }
        }
    }
}

//============================================================================================================//

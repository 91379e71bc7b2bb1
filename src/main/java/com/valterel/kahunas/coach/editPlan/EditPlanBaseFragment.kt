/*
 * Drives a screen for creating or editing a plan. When the view is created, it copies the type and
 * client flag from the fragment arguments into the view model, and a JSON plan as well if the view
 * model holds none yet. It then calls initUI, setTheme, initTargets and setData in that order, so
 * view fields assigned in initUI get the accent tint. Saving first checks the title and, for
 * client plans, asks about notifying the client. It keeps the save button disabled until the view
 * model's callback reports back.
 */
package com.valterel.kahunas.coach.editPlan

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.anggrayudi.storage.extension.toInt
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIOPlan
import com.valterel.kahunas.supportingFiles.setCursorColor
import com.valterel.kahunas.uiUtils.Section
import org.koin.androidx.viewmodel.ext.android.viewModel

open class EditPlanBaseFragment : Fragment() {
    val viewModel by viewModel<EditPlanViewModel>()

    var titleField: EditText? = null
    var notesField: EditText? = null
    var tagsField: EditText? = null
    var saveButton: Button? = null

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.type = arguments?.getSerializable("type") as? Section
        // If arguments are absent, or hold no "forClient" entry, this is false and saving skips
        // the notification prompt.
        viewModel.forClient = arguments?.getBoolean("forClient") ?: false

        // Skipped when the view model already holds a plan, so the argument JSON never replaces
        // it.
        if (viewModel.currentPlan.value == null) {
            val currentPlan = arguments?.getString("plan")
            if (currentPlan != null) {
                viewModel.setCurrentPlanFromJson(currentPlan)
            }
        }

        initUI()
        setTheme()
        initTargets()
        setData()
    }

    open fun setData() {
        // A plan with a null planId, or a value that is not a KIOPlan, counts as new and gets
        // "Create plan".
        if ((viewModel.currentPlan.value as? KIOPlan)?.planId == null) {
            view?.findViewById<TextView>(R.id.title_text_view)?.text = "Create plan"
        } else {
            view?.findViewById<TextView>(R.id.title_text_view)?.text = "Edit plan"
        }
    }

    open fun initUI() {}

    open fun setTheme() {
        val mainColor = KIOThemeManager.shared.accentColor()
        // With no accent color, every field keeps its default look.
        if (mainColor != null) {
            titleField?.let {
                setCursorColor(it, requireContext(), mainColor)
            }
            notesField?.let {
                setCursorColor(it, requireContext(), mainColor)
            }
            tagsField?.let {
                setCursorColor(it, requireContext(), mainColor)
            }
            saveButton?.setTextColor(mainColor)
        }
    }

    open fun initTargets() {

    }

    fun savePlanPressed() {
        // If titleField was never assigned, its text is null, so this also returns and nothing is
        // saved.
        if (titleField?.text.isNullOrEmpty()) {
            titleField?.setError(getString(R.string.field_is_required))
            return
        }

        // Client plans ask whether the client should be notified about the update
        if (viewModel.forClient) {
            // With no attached activity, neither the prompt nor a save happens.
            activity?.let {
                Extensions.showAlert(
                    activity = it,
                    title = "Edit Plan",
                    message = "Do you want to notify your client that this plan has been updated?",
                    positiveButtonTitle = "Yes",
                    positiveListener = { _, _ ->
                        savePlan(true)
                    },
                    negativeButtonTitle = "No",
                    negativeListener = { _, _ ->
                        savePlan(false)
                    }
                )
            }
        } else {
            savePlan(false)
        }
    }

    fun savePlan(notify: Boolean) {
        // Disabling the button blocks a second save while one is running; the callback re-enables
        // it before either branch.
        setLoading(true)
        // notify is sent as 1 for true and 0 for false.
        viewModel.savePlan(requireContext(), notify.toInt()) {
            setLoading(false)
            // A non-empty callback value is an error message to show, and the screen stays open;
            // an empty one means success and the screen closes.
            if (it.isNotEmpty()) {
                // If the activity is gone by callback time, the error message is dropped.
                activity?.let { activity ->
                    Extensions.showFailureMessage(
                        activity = activity,
                        message = it
                    )
                }
            } else {
                activity?.onBackPressed()
            }
        }
    }

    fun setLoading(loading: Boolean) {
        saveButton?.isEnabled = !loading
    }
}

/*
 * Hosts the check-in form. onViewCreated sets up a view model of viewModelClass from the
 * arguments, passes each value of currentCheckIn to FillCheckInPresenter, and calls loadForm only
 * when the view model has no form yet. Subclasses change the view model, the form that is loaded
 * and the draft that is cleared by overriding viewModelClass, loadForm and clearCache. Picked
 * files are copied, attached to their field and saved into the draft. submit saves the draft
 * before calling submitCheckIn and clears it only on success.
 */
package com.valterel.kahunas.checkIn.fillCheckIn

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.databinding.FragmentFillCheckInBinding
import com.valterel.kahunas.supportingFiles.BunnyLibrary
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.KIOBunnyUploadManager
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaModel
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaType
import com.valterel.kahunas.supportingFiles.model.KIOAttachment
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.model.KIOFormField
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.IOException

/**
 * The check-in form to fill: the weekly check-in (arg checkInForm), the Q&A (isQnA) or an edit of a
 * sent check-in (edit_checkin_uuid, edit_checkin_time). Answers are kept as a draft on every change;
 * Submit checks the required fields, then sends the check-in with its photos and videos.
 */
open class FillCheckInFragment : BaseFragment<FragmentFillCheckInBinding>(FragmentFillCheckInBinding::inflate) {

    companion object {
        /** The form on screen, for CheckInActivity's back prompt. */
        var instance: FillCheckInFragment? = null
    }

    /** The daily check-in screen (FillDailyCheckInFragment) fills its form with its own view model. */
    protected open val viewModelClass: Class<out FillCheckInViewModel> = FillCheckInViewModel::class.java
    /**
     * Set in onViewCreated and read by the presenter to save drafts and redraw, so it is null
     * until the view exists.
     */
    var viewModel: FillCheckInViewModel? = null
    private var presenter: FillCheckInPresenter? = null
    /**
     * The field that last asked for media, so the picked file is attached to it.
     */
    private var onMediaPicked: ((Uri) -> Unit)? = null
    /**
     * Registered as a property because activity result launchers have to be registered before the
     * fragment starts; a cancelled pick gives a null uri and is ignored.
     */
    private val mediaPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onMediaPicked?.invoke(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set on each view creation, so the back prompt sees the form now on screen.
        instance = this
        // Scoped to the fragment, so the form and its answers survive configuration changes while
        // the fragment lives.
        val vm = ViewModelProvider(this)[viewModelClass]
        val args = arguments ?: Bundle()
        vm.setQnA(args.getBoolean("isQnA"))
        args.getString("edit_checkin_uuid")?.let {
            vm.setEditRequest(true)
            vm.setEditCheckInUUID(it)
        }
        // getLong returns 0 when the argument is absent, so only a positive timestamp sets the
        // date.
        args.getLong("edit_checkin_time").takeIf { it > 0 }?.let {
            vm.setSelectedDate(DateTimeUtils.convertUnixTimestampToLocalDateTime(it))
        }
        viewModel = vm
        presenter = FillCheckInPresenter(this)
        binding?.headerView?.apply {
            backBtn.setOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
            headerNextBtn.visibility = View.VISIBLE
            headerNextBtn.setText(R.string.submit)
            headerNextBtn.setOnClickListener { submit() }
        }
        // Each new form value redraws all the fields through the presenter.
        vm.currentCheckIn.observe(viewLifecycleOwner) { presenter?.showForm(it) }
        // Skipped when the view model already holds a form, for example after rotation, so answers
        // are not overwritten by a reload.
        if (vm.currentCheckIn.value == null) loadForm(vm, args)
    }

    override fun onDestroyView() {
        if (instance === this) instance = null
        super.onDestroyView()
    }

    /** An edit loads the sent check-in; otherwise the draft of this form comes back, or the form is loaded. */
    protected open fun loadForm(vm: FillCheckInViewModel, args: Bundle) {
        vm.getEditCheckInUUID()?.let { uuid ->
            ApiClient.viewCheckIn(uuid, answer { data ->
                val checkIn = Gson().fromJson(data, KIOCheckIn::class.java)
                // An explicit edit_checkin_time takes precedence; the check-in's own date is used
                // only when none was passed.
                if (args.getLong("edit_checkin_time") <= 0) {
                    checkIn.date_utc?.let { vm.setSelectedDate(DateTimeUtils.convertUnixTimestampToLocalDateTime(it)) }
                }
                // The sent check-in is turned into a form made from its name and its fields.
                vm.currentCheckIn.value = KIOCheckInForm(checkinName = checkIn.checkin_name).apply { fieldsDescription = checkIn.fields }
            })
            return
        }
        val form = Gson().fromJson(args.getString("checkInForm"), KIOCheckInForm::class.java)
        vm.fetchData()
        val draft = vm.currentCheckIn.value
        // The draft is kept only when its uuid matches the form's; otherwise a fresh form is
        // loaded. If both uuids are null, a draft with fields is also kept.
        if (draft?.fieldsDescription != null && draft.uuid == form?.uuid) return
        vm.setNewCheckIn(true)
        // With no form uuid nothing is requested, although the check-in has already been marked
        // new.
        val uuid = form?.uuid ?: return
        val callback = answer { data -> vm.currentCheckIn.value = Gson().fromJson(data, KIOCheckInForm::class.java) }
        if (vm.isQnA()) ApiClient.viewQnAForm(uuid, callback) else ApiClient.viewCheckInForm(uuid, callback)
    }

    /**
     * Shared with subclasses: data is passed on only while the view exists, but a failure shows
     * its message whenever there is an activity.
     */
    protected fun answer(onData: (JsonElement?) -> Unit) = object : ApiHelper.ApiRequestCallback {
        override fun onResponse(response: ApiResponse?) {
            if (view != null) onData(response?.data)
        }

        override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
            activity?.showFailureMessage(message)
        }
    }

    /** Asks for a photo or a video and attaches a copy of it to the field. */
    fun pickMedia(field: KIOFormField, type: UwMediaPickerMediaType) {
        // Replaced on each pick, so only the latest request's field receives the result.
        onMediaPicked = { uri -> addAttachment(field, type, uri) }
        mediaPicker.launch(if (type == UwMediaPickerMediaType.VIDEO) "video/*" else "image/*")
    }

    private fun addAttachment(field: KIOFormField, type: UwMediaPickerMediaType, uri: Uri) {
        val context = context ?: return
        val file = try {
            // Content URIs are passed whole and other URIs by their path; a URI with no path
            // returns without attaching anything.
            ApiHelper().createTemporaryFile(context, if (uri.scheme == "content") uri.toString() else uri.path ?: return)
        } catch (e: IOException) {
            activity?.showFailureMessage(e.message)
            return
        }
        // The copies are deleted with the draft (FillCheckInViewModel.clearScreenCache).
        DataManager.shared.saveCompressedFilesData(file.path)
        // The list is created on the field the first time, so later picks add to it.
        val attachments = field.attachmentsToUpload ?: ArrayList<KIOAttachment>().also { field.attachmentsToUpload = it }
        attachments.add(KIOAttachment(UwMediaPickerMediaModel(file.path, type), true))
        // Saved before the redraw, so the attachment is in the draft even if the screen is left
        // straight away.
        viewModel?.saveData()
        presenter?.showForm(viewModel?.currentCheckIn?.value)
    }

    private fun submit() {
        val vm = viewModel ?: return
        val form = vm.currentCheckIn.value ?: return
        // Any required field left empty stops the submit, and the presenter marks it.
        if (presenter?.showRequiredErrors() == true) return
        // Saved first, so a failed submit still leaves the latest answers in the draft.
        vm.saveData()
        // When the form has a video library key, it is set for check-in uploads before submitting.
        form.video_library_key?.let { KIOBunnyUploadManager.shared.setApiKey(BunnyLibrary.CheckIn, it) }
        showProgress(true)
        vm.submitCheckIn(form.video_library_id ?: "") { result ->
            if (!isAdded) return@submitCheckIn
            showProgress(false)
            result.either({ error ->
                activity?.showFailureMessage((error as? ErrorEntity.ErrorMessage)?.message ?: getString(R.string.something_went_wrong))
                Unit
            }, {
                // The draft is dropped only on success, before the confirmation is shown.
                clearCache()
                activity?.showAlert(null, getString(R.string.check_in_submitted), getString(R.string.action_ok)) { dialog, _ ->
                    dialog.dismiss()
                    // The screen closes only when OK is pressed in the dialog.
                    close()
                }
                Unit
            })
        }
    }

    /** Drops the sent check-in's draft. */
    protected open fun clearCache() = FillCheckInViewModel.clearScreenCache()

    /** Back to the screen that opened the form, or out of the check-in flow when it was the first. */
    private fun close() {
        if (!isAdded) return
        // popBackStack returns false when the form is the first screen on the back stack, and then
        // the activity finishes.
        if (!findNavController().popBackStack()) activity?.finish()
    }
}

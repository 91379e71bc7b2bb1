/*
 * Edits a document plan as an EditPlanBaseFragment: the layout lives in a nullable binding, the
 * initUI, initTargets and setData overrides wire fields, listeners and shown values, and
 * savePlanPressed from the base saves. The view model's attachments list holds two kinds of
 * entries: the plan's existing document as a String, and newly picked files as KIOAttachment
 * objects. showAttachments redraws one row per entry from that list, so every change to the list
 * is followed by a redraw.
 */
package com.valterel.kahunas.coach.editPlan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.fragment.findNavController
import com.anggrayudi.storage.file.DocumentFileCompat
import com.valterel.kahunas.databinding.FragmentEditDocumentPlanBinding
import com.valterel.kahunas.databinding.ItemPlanDocumentBinding
import com.valterel.kahunas.supportingFiles.model.KIOAttachment
import com.valterel.kahunas.supportingFiles.model.KIOPlan

/**
 * The editor of a document plan (destination editDocumentPlanFragment): its title and its PDFs.
 * The document the plan already has stands in the view model's attachments as its name; removing
 * it marks it for deletion. A PDF picked with the system picker is attached as a document and
 * uploaded when the plan is saved.
 */
class EditDocumentPlanFragment : EditPlanBaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so listeners and showAttachments reach
     * views through safe calls and do nothing once the view is gone.
     */
    private var binding: FragmentEditDocumentPlanBinding? = null

    /**
     * Registered as a property initializer so it exists before the fragment starts, as the
     * activity result API requires; a cancelled picker gives a null uri and nothing is added.
     */
    private val pickDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val document = uri?.let { DocumentFileCompat.fromUri(requireContext(), it) } ?: return@registerForActivityResult
        viewModel.attachments.add(KIOAttachment().apply { this.document = document })
        showAttachments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentEditDocumentPlanBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun initUI() {
        titleField = binding?.titleEditText
        saveButton = binding?.saveButton
    }

    override fun initTargets() {
        binding?.headerView?.backButton?.setOnClickListener { findNavController().popBackStack() }
        saveButton?.setOnClickListener { savePlanPressed() }
        // Each keystroke writes the title into the view model's plan, so what is saved is whatever
        // the field holds at save time; a current plan that is not a KIOPlan is left untouched.
        titleField?.doAfterTextChanged { (viewModel.currentPlan.value as? KIOPlan)?.title = it?.toString() }
        binding?.addDocumentButton?.setOnClickListener { pickDocument.launch(arrayOf("application/pdf")) }
    }

    override fun setData() {
        super.setData()
        val plan = viewModel.currentPlan.value as? KIOPlan
        titleField?.setText(plan?.title)
        val attached = plan?.docAttached
        // The three checks keep the existing document from being listed twice if setData runs
        // again, and keep a document the user removed from coming back.
        if (!attached.isNullOrEmpty() && attached !in viewModel.attachments && attached !in viewModel.attachmentsToDelete) {
            viewModel.attachments.add(attached)
        }
        showAttachments()
    }

    private fun showAttachments() {
        val list = binding?.documentsList ?: return
        // Rows are rebuilt from scratch on each call, so they mirror viewModel.attachments in its
        // order.
        list.removeAllViews()
        viewModel.attachments.forEach { attachment ->
            val row = ItemPlanDocumentBinding.inflate(layoutInflater, list, true)
            // A picked file shows its document name; anything else shows its string form after the
            // last slash, e.g. "plans/42/diet.pdf" shows "diet.pdf".
            row.documentName.text = (attachment as? KIOAttachment)?.document?.name ?: attachment.toString().substringAfterLast('/')
            row.removeDocumentButton.setOnClickListener {
                viewModel.attachments.remove(attachment)
                // Only a String entry is queued in attachmentsToDelete; a removed picked file is
                // simply dropped, as it was not yet uploaded.
                if (attachment is String) viewModel.attachmentsToDelete.add(attachment)
                showAttachments()
            }
        }
    }
}

/*
 * Draws the form in code into binding.fieldsLayout. showForm clears the layout and the error list,
 * then addField picks one widget builder for each field, based on its type and options. Each
 * builder returns the view that shows that field's required error, and showRequiredErrors later
 * goes through these pairs. Listeners write directly into the KIOFormField objects of the form
 * being shown and then save the draft through the fragment's view model, so the form the view
 * model holds already has the answers entered.
 */
package com.valterel.kahunas.checkIn.fillCheckIn

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaType
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.model.KIOFormField
import com.valterel.kahunas.supportingFiles.model.KIOInputType
import java.io.File

/**
 * Shows the form's fields, one row each: text, number (with its unit), a choice of options, or the
 * photos or videos to send. Every change is written into the field and kept as the draft.
 */
class FillCheckInPresenter(private val controller: FillCheckInFragment) {

    /** Each field with the view that shows its "required" error. */
    private val errorViews = ArrayList<Pair<KIOFormField, TextView>>()

    fun showForm(form: KIOCheckInForm?) {
        val binding = controller.binding ?: return
        binding.headerView.headerMainTitle.text = form?.title ?: ""
        binding.fieldsLayout.removeAllViews()
        // Cleared together with the views, so errors only refer to rows now on screen.
        errorViews.clear()
        form?.fieldsDescription?.forEach { addField(binding.fieldsLayout, it) }
    }

    /** Marks every required field left empty; true when there was one. */
    fun showRequiredErrors(): Boolean {
        val message = controller.getString(R.string.field_is_required)
        // field.required is nullable, and only true counts as required.
        val empty = errorViews.filter { (field, _) -> field.required == true && !field.hasData() }
        empty.forEach { (_, view) -> view.error = message }
        // Focus moves to the first empty required field in form order.
        empty.firstOrNull()?.second?.requestFocus()
        return empty.isNotEmpty()
    }

    private fun saveDraft() = controller.viewModel?.saveData()

    private fun addField(layout: LinearLayout, field: KIOFormField) {
        val context = layout.context
        val label = TextView(context).apply {
            // Required fields get a trailing asterisk, for example "Weight *"; a null label shows
            // as empty, or as " *" when required.
            text = if (field.required == true) "${field.label ?: ""} *" else field.label ?: ""
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 24, 0, 8)
        }
        layout.addView(label)
        val options = field.getArrayOption()
        // Order matters: file and video types win even when they have options; with options, only
        // type "checkbox" allows several choices and any other type becomes radio buttons; without
        // options the field is a text input.
        val errorView = when {
            field.type == KIOInputType.file.value -> addAttachments(layout, field, UwMediaPickerMediaType.IMAGE, label)
            field.type == KIOInputType.video.value -> addAttachments(layout, field, UwMediaPickerMediaType.VIDEO, label)
            options != null && field.type == "checkbox" -> addCheckBoxes(layout, field, options, label)
            options != null -> addRadioButtons(layout, field, options, label)
            else -> addTextInput(layout, field)
        }
        errorViews.add(field to errorView)
    }

    private fun addTextInput(layout: LinearLayout, field: KIOFormField): TextView {
        val row = LinearLayout(layout.context).apply { orientation = LinearLayout.HORIZONTAL }
        // A unit makes a field numeric even when its type is not number.
        val isNumber = field.type == KIOInputType.number.value || !field.unit.isNullOrEmpty()
        val input = EditText(layout.context).apply {
            tag = field.label
            inputType = when {
                // The decimal flag allows values such as 72.5.
                isNumber -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                field.type == "textarea" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                else -> InputType.TYPE_CLASS_TEXT
            }
            // Numbers are shown through getNumberStringValue; other fields with no value show
            // empty text.
            setText(if (isNumber) field.getNumberStringValue() else field.getStringValue() ?: "")
            // Added after setText, so filling in the saved value neither writes the field nor
            // saves.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // Each edit writes the field and saves the whole draft.
                override fun afterTextChanged(s: Editable?) {
                    field.setStringValue(s?.toString())
                    saveDraft()
                }
            })
        }
        row.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        field.unit?.takeIf { it.isNotEmpty() }?.let { unit -> row.addView(TextView(layout.context).apply { text = unit }) }
        layout.addView(row)
        return input
    }

    private fun addRadioButtons(layout: LinearLayout, field: KIOFormField, options: List<String>, label: TextView): TextView {
        val group = RadioGroup(layout.context)
        options.forEach { option ->
            group.addView(RadioButton(layout.context).apply {
                text = option
                // Each button needs its own id for the RadioGroup to keep only one checked.
                id = View.generateViewId()
                isChecked = field.getStringValue() == option
                setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        field.setStringValue(option)
                        label.error = null
                        saveDraft()
                    }
                }
            })
        }
        layout.addView(group)
        return label
    }

    private fun addCheckBoxes(layout: LinearLayout, field: KIOFormField, options: List<String>, label: TextView): TextView {
        options.forEach { option ->
            layout.addView(CheckBox(layout.context).apply {
                text = option
                isChecked = field.getArrayValue()?.contains(option) == true
                setOnCheckedChangeListener { _, checked ->
                    val chosen = field.getArrayValue() ?: ArrayList()
                    if (checked) chosen.add(option) else chosen.remove(option)
                    // Rebuilt from the options, so the chosen values follow the options' order and
                    // duplicates or values no longer offered are dropped. Example: with options
                    // [A, B, C], checking C, then A, then B stores [A, B, C].
                    field.setStringArrayValue(ArrayList(options.filter { it in chosen }))
                    saveDraft()
                }
            })
        }
        return label
    }

    /** The field's files, each with a Remove button, and a button that adds one more. */
    private fun addAttachments(layout: LinearLayout, field: KIOFormField, type: UwMediaPickerMediaType, label: TextView): TextView {
        val context = layout.context
        // Rows use the index they had when built; a removal redraws the whole form, so the indexes
        // stay in step with the list.
        field.attachmentsToUpload.orEmpty().forEachIndexed { index, attachment ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(context).apply { text = File(attachment.miMedia?.mediaPath ?: "").name },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(context).apply {
                setText(R.string.remove)
                setOnClickListener {
                    field.deleteAttachment(index)
                    saveDraft()
                    // Redraws from the view model's current form, which rebuilds every row and
                    // clears any error marks shown.
                    showForm(controller.viewModel?.currentCheckIn?.value)
                }
            })
            layout.addView(row)
        }
        layout.addView(Button(context).apply {
            setText(if (type == UwMediaPickerMediaType.VIDEO) R.string.add_video else R.string.add_photo)
            // The fragment picks, copies and attaches the file and then redraws the form itself.
            setOnClickListener { controller.pickMedia(field, type) }
        })
        return label
    }
}

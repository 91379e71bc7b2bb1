/*
 * Renders a form as text views built in code. updateItems clears the fields layout and adds, for
 * each field, a bold label and a details line. setTitle writes into the controller's header.
 */
package com.valterel.kahunas.qnaForms

import android.graphics.Typeface
import android.widget.TextView
import com.valterel.kahunas.supportingFiles.model.KIOFormField

/** Shows a form's title and its questions, each with its kind, unit and options. */
class ViewCheckInFormPresenter(private val controller: ViewCheckInFormFragment) {

    fun setTitle(title: String) {
        controller.headerViewBinding.titleTextView.text = title
    }

    fun updateItems(fields: ArrayList<KIOFormField>?) {
        val layout = controller.binding?.fieldsLayout ?: return
        layout.removeAllViews()
        fields?.forEach { field ->
            layout.addView(TextView(layout.context).apply {
                // A required field gets a trailing asterisk, and a null label shows as empty.
                text = if (field.required == true) "${field.label ?: ""} *" else field.label ?: ""
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 24, 0, 4)
            })
            // Nulls and an empty unit are dropped before joining. For example, type "number", unit
            // "kg" and no options give "number · kg".
            val details = listOfNotNull(field.type, field.unit?.takeIf { it.isNotEmpty() }, field.getArrayOption()?.joinToString(" / "))
            layout.addView(TextView(layout.context).apply { text = details.joinToString(" · ") })
        }
    }
}

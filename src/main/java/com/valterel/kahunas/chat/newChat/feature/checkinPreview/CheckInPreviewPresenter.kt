/*
 * Builds the check-in preview in code rather than from a layout. setData hides the header's right
 * button, gets a scrolling column under the fragment's root and refills it with text rows and
 * Glide image views. The column is made once per presenter and then reused, so repeated setData
 * calls replace the rows instead of stacking scroll views. The fragment's binding and context are
 * read on every call, so nothing is shown until the fragment has a view.
 */
package com.valterel.kahunas.chat.newChat.feature.checkinPreview

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOFormField
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils

/**
 * Shows a check-in read-only below the header: its title row (name, day and completion date) and
 * then each answered field with its label; photo fields show their pictures.
 */
class CheckInPreviewPresenter(val controller: CheckInPreviewFragment) {

    private var fieldsLayout: LinearLayout? = null

    /** fields holds the title field, "name|day|date"; an empty part is taken from the check-in itself. */
    fun setData(checkIn: KIOCheckIn?, fields: ArrayList<KIOFormField>) {
        // Returns before touching the header when the fragment has no binding yet.
        val layout = fieldsLayout() ?: return
        controller.binding?.headerView?.headerRight?.visibility = View.GONE
        // Clearing first means a second setData replaces the rows rather than appending to them.
        layout.removeAllViews()
        // Example: "Week 3||" splits into ["Week 3", "", ""], so the name is kept and the day and
        // date come from the check-in; an empty or missing first field splits into [""], so every
        // part falls back.
        val parts = (fields.firstOrNull()?.getStringValue() ?: "").split("|")
        val date = checkIn?.date_utc?.let {
            DateTimeUtils.formatDateTime(DateTimeUtils.convertUnixTimestampToLocalDateTime(it), "d MMM, yyyy h:mm a")
        }
        val name = parts.getOrNull(0).orEmpty().ifEmpty { checkIn?.checkin_name.orEmpty() }
        // Empty parts are dropped before joining, so with no day the subtitle is just the date,
        // with no leading separator.
        val subtitle = listOf(
            parts.getOrNull(1).orEmpty().ifEmpty { checkIn?.checkin_day_utc.orEmpty() },
            parts.getOrNull(2).orEmpty().ifEmpty { date.orEmpty() },
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        addText(layout, name, 20f, true)
        addText(layout, subtitle, 14f, false)
        val photosLabel = controller.context?.getString(R.string.label_photos)
        // A field is shown as photos only when its label equals the localized label_photos string;
        // its thumbnails are used before its array value.
        checkIn?.fields?.filter { it.label != null }?.forEach { field ->
            addText(layout, field.label, 16f, true)
            if (field.label == photosLabel) {
                (field.attachmentsThumb ?: field.getArrayValue())?.forEach { addPhoto(layout, it) }
            } else {
                // A field with neither a string nor an array value keeps its label row but gets no
                // value row, because addText skips null or empty text.
                addText(layout, field.getStringValue() ?: field.getArrayValue()?.joinToString("\n"), 15f, false)
            }
        }
    }

    /** The column the check-in is shown in, made once below the header. */
    private fun fieldsLayout(): LinearLayout? {
        // Reuses the column made on an earlier call.
        fieldsLayout?.let { return it }
        val root = controller.binding?.root ?: return null
        val column = LinearLayout(root.context).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(root.context).apply { addView(column) }
        // A height of 0 with weight 1 lets the scroll view take the space the parent LinearLayout
        // has left.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        fieldsLayout = column
        return column
    }

    private fun addText(layout: LinearLayout, text: String?, size: Float, bold: Boolean) {
        if (text.isNullOrEmpty()) return
        // 8dp in pixels: at density 2.0 this is 16px, so the text is inset 32px on each side and
        // 16px at the top.
        val padding = (8 * layout.resources.displayMetrics.density).toInt()
        layout.addView(TextView(layout.context).apply {
            this.text = text
            textSize = size
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(padding * 2, padding, padding * 2, 0)
        })
    }

    private fun addPhoto(layout: LinearLayout, url: String) {
        // Each photo is a 160dp square, for example 480px at density 3.0, and is cropped to fill
        // it.
        val size = (160 * layout.resources.displayMetrics.density).toInt()
        val image = ImageView(layout.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        layout.addView(image, LinearLayout.LayoutParams(size, size))
        // Glide is bound to the fragment, so the load follows the fragment's lifecycle.
        Glide.with(controller).load(ApiHelper().getUrlWithHeaders(url)).into(image)
    }
}

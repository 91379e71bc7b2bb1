/*
 * Builds a check-in's read-only page in code instead of from a layout. initAdapter adds a
 * scrolling vertical column under the binding's root the first time, then clears and refills it on
 * every call. addText and addPhoto only append to that column, so the order of the calls in
 * initAdapter is the order on screen.
 */
package com.valterel.kahunas.checkIn.viewCheckIn.viewCheckInPage

import android.graphics.Typeface
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.FragmentViewCheckInBinding
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOFormField
import com.valterel.kahunas.supportingFiles.network.ApiHelper

/**
 * Shows one check-in read-only: its title row (the last field, "name|day|date") first, then each
 * answered field with its label; the photos field shows its pictures.
 */
class ViewCheckInPresenter(private val controller: ViewCheckInFragment) {

    /**
     * Kept after the first call, so calling initAdapter again does not stack more scroll views.
     */
    private var column: LinearLayout? = null

    fun initAdapter(binding: FragmentViewCheckInBinding, checkIn: KIOCheckIn) {
        val layout = column ?: LinearLayout(binding.root.context).also { created ->
            created.orientation = LinearLayout.VERTICAL
            val scroll = ScrollView(created.context).apply { addView(created) }
            // Height 0 with weight 1 lets the scroll view take the root's leftover height; the
            // weight only has an effect inside a LinearLayout.
            binding.root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            column = created
        }
        layout.removeAllViews()
        val fields = checkIn.fields.orEmpty()
        // Example: a last value of "Week 3|Monday||Day 5" gives a bold 20sp "Week 3", then "Monday
        // · Day 5" with the empty part dropped. With no fields the list is empty, and addText
        // skips the nulls.
        val title = fields.lastOrNull()?.getStringValue()?.split("|").orEmpty()
        addText(layout, title.getOrNull(0), 20f, true)
        addText(layout, title.drop(1).filter { it.isNotEmpty() }.joinToString(" · "), 14f, false)
        val photosLabel = controller.getString(R.string.label_photos)
        // The last field is the title, so it is left out here, and unlabelled fields are skipped.
        // A field whose label equals the localized photos label shows pictures, and its thumbnails
        // take priority over its array value.
        fields.dropLast(1).filter { it.label != null }.forEach { field ->
            addText(layout, field.label, 16f, true)
            if (field.label == photosLabel) (field.attachmentsThumb ?: field.getArrayValue())?.forEach { addPhoto(layout, it) }
            else addText(layout, field.answer(), 15f, false)
        }
    }

    /**
     * An array gives one line per item. Otherwise a non-empty unit follows the value after a
     * space, so "72" with "kg" gives "72 kg".
     */
    private fun KIOFormField.answer(): String? =
        getArrayValue()?.joinToString("\n") ?: getStringValue()?.let { value -> unit?.takeIf { it.isNotEmpty() }?.let { "$value $it" } ?: value }

    private fun addText(layout: LinearLayout, text: String?, size: Float, bold: Boolean) {
        // Null or empty text adds no view, so an unanswered field shows only its label.
        if (text.isNullOrEmpty()) return
        layout.addView(TextView(layout.context).apply {
            this.text = text
            textSize = size
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(32, 16, 32, 0)
        })
    }

    private fun addPhoto(layout: LinearLayout, url: String) {
        // Converts 160dp to pixels, so photos are squares of the same physical size at any screen
        // density.
        val size = (160 * layout.resources.displayMetrics.density).toInt()
        val image = ImageView(layout.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        layout.addView(image, LinearLayout.LayoutParams(size, size))
        Glide.with(controller).load(ApiHelper().getUrlWithHeaders(url)).into(image)
    }
}

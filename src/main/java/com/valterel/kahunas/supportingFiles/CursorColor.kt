package com.valterel.kahunas.supportingFiles

import android.content.Context
import android.os.Build
import android.widget.EditText
import androidx.core.graphics.drawable.DrawableCompat

/** Tints the text cursor of editText with color (API 29 and up; older versions keep their cursor). */
@Suppress("UNUSED_PARAMETER")
fun setCursorColor(editText: EditText, context: Context, color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Mutated first so the tint doesn't reach the drawable that other fields share. It is then
        // set back so the view takes the tinted copy.
        editText.textCursorDrawable?.mutate()?.let { cursor ->
            DrawableCompat.setTint(cursor, color)
            editText.textCursorDrawable = cursor
        }
    }
}

// Part of the stand-in for the Stream Chat SDK's views (io.getstream.chat.android.ui), not the real library:
// the stand-in list views show their items as rows of text in a column.
package io.getstream.chat.android.ui.common

import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import android.widget.TextView

internal class Row(val text: CharSequence, val icon: Drawable? = null, val onClick: (() -> Unit)? = null)

/** Replaces the column's rows; with no rows, one row says emptyText. */
internal fun LinearLayout.showRows(rows: List<Row>, emptyText: String) {
    removeAllViews()
    val padding = (12 * resources.displayMetrics.density).toInt()
    rows.ifEmpty { listOf(Row(emptyText)) }.forEach { row ->
        addView(TextView(context).apply {
            text = row.text
            setPadding(padding, padding, padding, padding)
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, row.icon, null)
            row.onClick?.let { click -> setOnClickListener { click() } }
        })
    }
}

internal fun LinearLayout.column() = apply { orientation = LinearLayout.VERTICAL }

/*
 * getItemOffsets reserves the line's height below each row that hasDivider accepts, and onDraw
 * paints the line into that space. Both must use the same test, or lines would be drawn over rows
 * or leave empty gaps.
 */
package com.valterel.kahunas.supportingFiles

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R

/**
 * Draws a one-pixel line under the rows of a vertical list; with [skipLastItem] the last row gets
 * none.
 */
class DividerItemDecorator(context: Context, private val skipLastItem: Boolean) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.dividerColor) }
    /**
     * Measured in pixels, not dp, so the line is one pixel on any screen density.
     */
    private val height = 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (hasDivider(parent, view)) outRect.set(0, 0, 0, height)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(parent, child)) continue
            // Starts below the child's bottom margin, where the offset reserved in getItemOffsets
            // begins.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            canvas.drawRect(
                parent.paddingLeft.toFloat(), top.toFloat(),
                (parent.width - parent.paddingRight).toFloat(), (top + height).toFloat(), paint
            )
        }
    }

    private fun hasDivider(parent: RecyclerView, view: View): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // Rows that have no adapter position, such as rows being removed, get no line. With
        // skipLastItem and 5 items, position 4 gets no line.
        return position != RecyclerView.NO_POSITION && !(skipLastItem && position == count - 1)
    }
}

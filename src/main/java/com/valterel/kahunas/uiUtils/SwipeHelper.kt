/*
 * Adds swipe-to-reveal buttons to a RecyclerView through ItemTouchHelper. While a row is swiped
 * left, onChildDraw builds that position's buttons once, draws them right to left in the uncovered
 * space and scales the row's shift to their total width. onSwiped records the open row. A touch
 * listener set on the RecyclerView in init checks each finger-up against that row's buttons, then
 * closes the row. swipedPosition and buttonsBuffer are the shared state, and recoverSwipedItem
 * resets both.
 */
package com.valterel.kahunas.uiUtils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R

/**
 * Swipe a row left to uncover the buttons that [instantiateUnderlayButton] gives for it, drawn
 * right to left from the row's end. The row stays open until the next tap: a tap on a button runs
 * its listener, and any tap closes the row again.
 */
abstract class SwipeHelper(private val recyclerView: RecyclerView) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * The one open row, or NO_POSITION when no row is open.
     */
    private var swipedPosition = RecyclerView.NO_POSITION
    /**
     * Buttons per adapter position, built lazily in onChildDraw; cleared on every close, so the
     * next swipe asks instantiateUnderlayButton again.
     */
    private val buttonsBuffer = HashMap<Int, List<UnderlayButton>>()

    @SuppressLint("ClickableViewAccessibility")
    private val touchListener = android.view.View.OnTouchListener { _, event ->
        if (swipedPosition == RecyclerView.NO_POSITION || event.action != MotionEvent.ACTION_UP) {
            return@OnTouchListener false
        }
        // Only the first button whose last drawn area holds the tap runs. The touch is consumed
        // only when a button ran, but the row closes either way.
        val clicked = buttonsBuffer[swipedPosition]?.firstOrNull { it.onClick(event.x, event.y) } != null
        recoverSwipedItem()
        clicked
    }

    init {
        recyclerView.setOnTouchListener(touchListener)
    }

    abstract fun instantiateUnderlayButton(position: Int): List<UnderlayButton>

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        // A swipe on a different row first closes the open one, so at most one row shows buttons.
        if (swipedPosition != position) recoverSwipedItem()
        swipedPosition = position
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        var translationX = dX
        val position = viewHolder.bindingAdapterPosition
        // Buttons are drawn only for a leftward swipe of a row that still has an adapter position;
        // otherwise the row moves by dX unchanged.
        if (position != RecyclerView.NO_POSITION && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            val itemView = viewHolder.itemView
            val buttons = buttonsBuffer.getOrPut(position) { instantiateUnderlayButton(position) }
            // Total width of the buttons; e.g. two 120 px buttons on a 1080 px row turn a full
            // swipe of -1080 into a shift of -1080 * 240 / 1080 = -240.
            val buttonsWidth = buttons.sumOf { it.width.toDouble() }.toFloat()
            // The row moves at most the buttons' width however far the finger goes.
            translationX = dX * buttonsWidth / itemView.width
            var right = itemView.right.toFloat()
            // The first button in the list sits at the row's right edge; each next one ends where
            // the previous one began.
            for (button in buttons) {
                val left = right - button.width
                button.draw(c, RectF(left, itemView.top.toFloat(), right, itemView.bottom.toFloat()))
                right = left
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    private fun recoverSwipedItem() {
        val position = swipedPosition
        swipedPosition = RecyclerView.NO_POSITION
        // Drops the buttons of every row, not just the open one, then asks the adapter to rebind
        // the row that was open.
        buttonsBuffer.clear()
        if (position != RecyclerView.NO_POSITION) recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * Called by UnderlayButton.onClick when a tap lands inside the button's last drawn area.
     */
    interface UnderlayButtonClickListener {
        fun onClick()
    }

    /**
     * One button under a row: its colour fills it, the icon sits in the middle with the text
     * below. [withGap] leaves a gap on its right, between it and the button drawn before it.
     */
    class UnderlayButton(
        private val context: Context,
        private val text: String,
        textSize: Float,
        private val colorRes: Int,
        private val clickListener: UnderlayButtonClickListener,
        private val icon: Drawable?,
        private val withGap: Boolean = false
    ) {
        private val density = context.resources.displayMetrics.density
        private val padding = 16 * density
        /**
         * The gap is cut from the right side of the drawn area, so taps on the gap do not count as
         * clicks.
         */
        private val gap = if (withGap) 8 * density else 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize * density
            textAlign = Paint.Align.CENTER
        }
        private var clickRegion: RectF? = null

        /**
         * The wider of text and icon, plus 16 dp padding on each side, plus any gap; e.g. at
         * density 2, a 100 px text, a 48 px icon and a gap give 100 + 64 + 16 = 180 px.
         */
        val width: Float =
            maxOf(paint.measureText(text), (icon?.intrinsicWidth ?: 0).toFloat()) + 2 * padding + gap

        fun draw(canvas: Canvas, rect: RectF) {
            val area = RectF(rect.left, rect.top, rect.right - gap, rect.bottom)
            paint.color = ContextCompat.getColor(context, colorRes)
            canvas.drawRect(area, paint)
            // Icon and text are centred together as one block; the text's height is taken as the
            // paint's text size and counts only when there is text.
            val textHeight = if (text.isEmpty()) 0f else paint.textSize
            val iconHeight = icon?.intrinsicHeight ?: 0
            var top = area.centerY() - (iconHeight + textHeight) / 2
            icon?.let {
                val left = (area.centerX() - it.intrinsicWidth / 2f).toInt()
                it.setBounds(left, top.toInt(), left + it.intrinsicWidth, top.toInt() + iconHeight)
                it.draw(canvas)
                top += iconHeight
            }
            if (text.isNotEmpty()) {
                paint.color = ContextCompat.getColor(context, R.color.swipe_button_text)
                // The baseline sits one text size below the icon's bottom, so the text appears
                // under the icon.
                canvas.drawText(text, area.centerX(), top + textHeight, paint)
            }
            // Stored on every draw, so a tap is tested against where the button was last shown;
            // before the first draw, onClick always returns false.
            clickRegion = area
        }

        fun onClick(x: Float, y: Float): Boolean {
            if (clickRegion?.contains(x, y) != true) return false
            clickListener.onClick()
            return true
        }
    }
}

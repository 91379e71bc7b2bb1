package com.valterel.kahunas.supportingFiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads the images of HTML shown in [textView] through Glide. Each image takes no room until it
 * arrives; then the text is laid out again with it, scaled to the text view's width when
 * [matchParentWidth] is set, else at its own size.
 */
class GlideImageGetter(private val textView: TextView, private val matchParentWidth: Boolean) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val holder = DrawableHolder()
        // Glide.with(textView) ties the load to the screen holding the view. The holder is
        // returned at once, sized 0 by 0.
        Glide.with(textView).asBitmap().load(source).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val available = textView.width - textView.paddingLeft - textView.paddingRight
                // Before layout the view's width is 0, so the image keeps its own width.
                val width = if (matchParentWidth && available > 0) available else resource.width
                // Keeps the aspect ratio in integers, e.g. 800×600 into 400 gives 300. The floor
                // of 1 stops a zero-width bitmap dividing by zero.
                val height = resource.height * width / resource.width.coerceAtLeast(1)
                holder.drawable = BitmapDrawable(textView.resources, resource).apply { setBounds(0, 0, width, height) }
                // The text reserves room from the holder's bounds, not the inner drawable's.
                holder.setBounds(0, 0, width, height)
                // Setting the same text again makes the view measure the spans anew.
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        return holder
    }

    /** Stands in the text for an image until it has loaded. */
    private class DrawableHolder : Drawable() {
        var drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}

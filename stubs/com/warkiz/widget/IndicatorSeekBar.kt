// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), not the real library: Android's SeekBar with a
// seek-change listener, a float setProgress and a settable thumb drawable. In layout XML its range comes from
// SeekBar's own android:min / android:max.
package com.warkiz.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.SeekBar
import kotlin.math.roundToInt

class IndicatorSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.seekBarStyle,
) : SeekBar(context, attrs, defStyleAttr) {

    var onSeekChangeListener: OnSeekChangeListener? = null

    var thumbDrawable: Drawable?
        get() = thumb
        set(value) {
            thumb = value
        }

    init {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                onSeekChangeListener?.onSeeking(SeekParams(this@IndicatorSeekBar, progress, fromUser))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                onSeekChangeListener?.onStartTrackingTouch(this@IndicatorSeekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onSeekChangeListener?.onStopTrackingTouch(this@IndicatorSeekBar)
            }
        })
    }

    /** Moves to the nearest whole position. */
    fun setProgress(progress: Float) {
        // The library's IndicatorSeekBar can keep fractional progress; this stub always rounds it
        // to an int.
        setProgress(progress.roundToInt())
    }
}

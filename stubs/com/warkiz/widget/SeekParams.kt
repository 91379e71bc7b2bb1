// Stand-in for the IndicatorSeekBar library's SeekParams (com.warkiz.widget), not the real library: the position
// a seek reached and whether the user moved it.
package com.warkiz.widget

class SeekParams(
    @JvmField val seekBar: IndicatorSeekBar,
    @JvmField val progress: Int,
    @JvmField val fromUser: Boolean,
)

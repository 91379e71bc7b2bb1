package com.valterel.kahunas.checkIn.viewDailyCheckIns.photos

/** Told of each photo picked while the progress photos are in compare mode. */
interface ProgressPhotosComparisonListener {
    /**
     * Called on every tap in compare mode, and again when the same photo is tapped twice.
     */
    fun onPhotoSelectedForComparison(imageUrl: String)
}

package com.valterel.kahunas.supportingFiles

/** Gets the progress (0 to 100) of the upload running for a library, on the main thread. */
interface BunnyUploadingProgressListener {
    /**
     * Called at most once per whole percent, but the value keeps its fraction, e.g. 12.35.
     */
    fun setProgress(progress: Float, type: BunnyLibrary)
}

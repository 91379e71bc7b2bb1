package com.valterel.kahunas.supportingFiles.mediaPicker.model

/** A picked (or already uploaded) photo or video: its local path or URL and its kind. */
data class UwMediaPickerMediaModel(
    val mediaPath: String,
    val mediaType: UwMediaPickerMediaType
)

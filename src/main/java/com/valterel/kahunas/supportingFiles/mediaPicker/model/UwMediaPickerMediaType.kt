package com.valterel.kahunas.supportingFiles.mediaPicker.model

/**
 * Tells whether a UwMediaPickerMediaModel's path is a photo or a video.
 */
enum class UwMediaPickerMediaType {
    IMAGE,
    VIDEO
}

package com.valterel.kahunas.supportingFiles.model

import androidx.documentfile.provider.DocumentFile
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaModel

/** A photo, video or document attached to a form field or a plan, waiting to be uploaded. */
class KIOAttachment(var miMedia: UwMediaPickerMediaModel? = null, var isEditable: Boolean = false) {
    /**
     * A picked document. Photos and videos are held in miMedia instead.
     */
    var document: DocumentFile? = null
}

package com.valterel.kahunas.supportingFiles.model

/**
 * A check-in or Q&A form to fill. Callers build it from the user's form id and name under either
 * pair of names; both land in uuid and title.
 */
class KIOCheckInForm(uuid: String? = null, checkinName: String? = null, check_in_form_id: String? = null, check_in_name: String? = null) {
    /**
     * uuid wins when both are given; check_in_form_id is used only when uuid is null.
     */
    var uuid: String? = uuid ?: check_in_form_id
    /**
     * Likewise, checkinName wins over check_in_name.
     */
    var title: String? = checkinName ?: check_in_name
    var fieldsDescription: ArrayList<KIOFormField>? = null
    /** The Bunny video library the form's videos go to, and its key. */
    var video_library_id: String? = null
    var video_library_key: String? = null
}

package com.valterel.kahunas.supportingFiles.model

/**
 * A filled check-in (or Q&A) of a client. uuid is what the check-in (or the Q&A form) is loaded
 * by; user_uuid is the client it belongs to.
 */
data class KIOCheckIn(
    var id: String? = null,
    var uuid: String? = null,
    var user_uuid: String? = null,
    var username: String? = null,
    var profile: String? = null,
    var checkin_name: String? = null,
    var checkin_day_utc: String? = null,
    var date_utc: Long? = null,
    /** "1" once completed. */
    var is_completed: String? = null,
    var is_cycle: Int? = null,
    var is_draft: Int? = null,
    var can_edit: Boolean? = null,
    var fields: ArrayList<KIOFormField>? = null
)

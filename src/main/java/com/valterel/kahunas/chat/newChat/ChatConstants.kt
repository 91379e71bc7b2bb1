/*
 * Holds the string keys, type names and numeric settings that the chat code shares, so that
 * whoever writes a value into a bundle, intent or preference and whoever reads it back use the
 * same key. The members declared with const are compile-time constants. The others are ordinary
 * properties of the object. None of them change at runtime.
 */
package com.valterel.kahunas.chat.newChat

object ChatConstants {

    const val EXTRA_CHECK_IN_REPLY = "kio_checkin_reply"

    /**
     * Declared without const, so reads go through the object's property getters instead of being
     * inlined into the calling code.
     */
    val MEMBER_ROLE_USER = "user"
    val MEMBER_ROLE_ADMIN = "admin"

    val ARG_CHANNEL_ID = "channelid"

    val CHANNEL_TYPE_MESSAGING = "messaging"
    val CHANNEL_TYPE_GROUP_CHAT = "kahunas-group-chat"

    const val EXTRA_USER_ID = "kio_user"
    const val EXTRA_KIO_CID = "kio_channel_id"
    const val EXTRA_CID = "extra_cid"
    const val USER_LAST_ACTIVE_MONTH = "kio_user_month"
    val ENV_IDENTIFIER = "app-domain.example"
    val BUNNY_CDN_IDENTIFIER = "b-cdn"
    const val USER_JWT_TOKEN = "jwt_token"

    val TYPE_CHECK_IN_REPLY = "check_in_reply"
    val TYPE_DAILY_HABIT_REPLY = "daily_habit_reply"

    const val GIPHY_DIALOG_TAG = "giphy_dialog"

    val MESSAGE_LIST_PARAMS = "message_data"
    val MESSAGE_LIST_VIEW_CHECK_IN_PARAMS = "checkin_data"

    const val EXTRA_MESSAGE = "message"

    const val EXTRA_NAV_TYPE = "nav_type"

    const val THEME_RES_ID = "theme_res_id"
    const val SHOW_HEADER = "show_header"
    const val SHOW_SEARCH = "show_search"
    const val isClientOpenedGetStreamChat = "isClientOpenedGetStreamChat"
    const val isCoachOpenedGetStreamChat = "isCoachOpenedGetStreamChat"

    /**
     * These four keys name the parts of one replied-to message (its id, link, type and date) and
     * are meant to be used as a set.
     */
    const val CHECH_IN_REPLY_MESSAGE_ID = "reply_message_id"
    const val CHECH_IN_REPLY_MESSAGE_LINK = "reply_message_link"
    const val CHECH_IN_REPLY_MESSAGE_TYPE = "reply_message_type"
    const val CHECH_IN_REPLY_MESSAGE_DATE = "reply_message_date"

    const val SAMPLING_RATE = 48000
    const val ENCODING_BITRATE = 256000
    const val AUDIO_CHANNELS = 2
    const val VIDEO_URL_IDENTIFIER = "original"

    const val VIDEO_URL_IDENTIFIER_M3U8 = "playlist.m3u8"
}

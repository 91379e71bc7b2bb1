package com.valterel.kahunas.chat.newChat.data

/**
 * How ChannelListActivity was opened, passed as the "nav_type" extra. No entry is 0, the extra's
 * default, so a missing extra opens the channel list.
 */
enum class ChatNavType(val value: Int) {
    /**
     * Matched against the extra's Int, so values must stay unique and nonzero.
     */
    NOTIFICATION(1),
    COACH_DIRECT_USER(2),
    COACH_CHECK_IN_REPLY(3),
    CLIENT(4)
}

package com.valterel.kahunas.remoteMessages

/**
 * Keys of a push message's data payload (CATEGORY is the key inside the land_at JSON), the intent
 * extra that hands the parsed notification to the opened activity, and the badge broadcast action.
 */
enum class RemoteMessageData(val value: String) {
    /**
     * Matched exactly; changing a value changes the key read from every push.
     */
    CATEGORY("category"),
    IMAGE_URL("image_url"),
    TITLE("title"),
    BODY("body"),
    LAND_AT("land_at"),
    PUSH_NOTIFICATION("push_notification"),
    UPDATE_BADGE("update_badge")
}

package com.valterel.kahunas.supportingFiles.model

/** The server's feature flags; a flag that is absent counts as off. */
data class FeatureFlagging(val feature_flags: Flags? = null) {
    /**
     * A flag missing from the answer stays null and is read as off.
     */
    data class Flags(
        val enable_new_nutrition: Flag? = null,
        val enable_getstream_chat: Flag? = null,
        val enable_group_chat: Flag? = null,
        val enable_reply_message: Flag? = null
    )

    /**
     * A flag object without enabled is off too.
     */
    data class Flag(val enabled: Boolean = false)
}

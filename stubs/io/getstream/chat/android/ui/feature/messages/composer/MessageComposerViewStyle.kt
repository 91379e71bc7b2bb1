// Stand-in for the Stream Chat SDK's MessageComposerViewStyle (io.getstream.chat.android.ui.feature.messages.composer),
// not the real library: the composer's icon tints and its commands icon.
package io.getstream.chat.android.ui.feature.messages.composer

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

/**
 * Far fewer fields than the SDK's style has.
 */
data class MessageComposerViewStyle(
    val attachmentsButtonIconTintList: ColorStateList? = null,
    val commandsButtonIconTintList: ColorStateList? = null,
    val sendMessageButtonIconTintList: ColorStateList? = null,
    val audioRecordingButtonIconTintList: ColorStateList? = null,
    val commandsButtonIconDrawable: Drawable? = null,
)

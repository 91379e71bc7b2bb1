// Stand-in for the Stream Chat SDK's MessageListItemStyle (io.getstream.chat.android.ui.feature.messages.list),
// not the real library: the icon shown beside an own message that the other members have read.
package io.getstream.chat.android.ui.feature.messages.list

import android.graphics.drawable.Drawable

/**
 * Only the read icon, unlike the SDK's style, which has many more fields.
 */
data class MessageListItemStyle(val iconIndicatorRead: Drawable? = null)

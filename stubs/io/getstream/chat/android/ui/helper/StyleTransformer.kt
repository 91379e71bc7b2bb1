// Stand-in for the Stream Chat SDK's StyleTransformer and TransformStyle (io.getstream.chat.android.ui.helper),
// not the real library: the stand-in message views apply the transformers set here to their default styles.
package io.getstream.chat.android.ui.helper

import io.getstream.chat.android.ui.feature.messages.composer.MessageComposerViewStyle
import io.getstream.chat.android.ui.feature.messages.list.MessageListItemStyle

fun interface StyleTransformer<T> {
    fun transform(source: T): T
}

object TransformStyle {
    var messageComposerStyleTransformer: StyleTransformer<MessageComposerViewStyle> = StyleTransformer { it }
    var messageListItemStyleTransformer: StyleTransformer<MessageListItemStyle> = StyleTransformer { it }
}

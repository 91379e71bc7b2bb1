// Stand-in for the Stream Chat SDK's MessageComposerView (io.getstream.chat.android.ui.feature.messages.composer),
// not the real library: a text field and a send button tinted by the MessageComposerViewStyle that TransformStyle
// gives; send hands the typed text to the listener and clears the field.
package io.getstream.chat.android.ui.feature.messages.composer

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import io.getstream.chat.android.ui.helper.TransformStyle

class MessageComposerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    fun interface SendMessageListener {
        fun onSendMessage(text: String)
    }

    val inputField = EditText(context).apply { hint = "Send a message" }
    val sendButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_send)
        contentDescription = "Send"
    }
    private var sendListener: SendMessageListener? = null

    init {
        orientation = HORIZONTAL
        addView(inputField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(sendButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Only the send tint is applied here, while the SDK's composer also applies its other
        // style fields.
        TransformStyle.messageComposerStyleTransformer.transform(MessageComposerViewStyle())
            .sendMessageButtonIconTintList?.let { sendButton.imageTintList = it }
        sendButton.setOnClickListener {
            val text = inputField.text.toString().trim()
            if (text.isNotEmpty()) {
                sendListener?.onSendMessage(text)
                inputField.setText("")
            }
        }
    }

    fun setSendMessageListener(listener: SendMessageListener?) {
        sendListener = listener
    }
}

// Stand-in for the Stream Chat SDK's ChannelListHeaderView (io.getstream.chat.android.ui.feature.channels.header),
// not the real library: a ConstraintLayout holding a centred title, the online title or an offline one.
package io.getstream.chat.android.ui.feature.channels.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Shows only a centred title, the set online title or a fixed "Offline", unlike the SDK header,
 * which also holds the current user's avatar and an action button.
 */
class ChannelListHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {

    private val titleView = TextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.CENTER
    }
    private var onlineTitle = "Chats"
    private var online = true

    init {
        minHeight = (56 * resources.displayMetrics.density).toInt()
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
        })
        showTitle()
    }

    fun setOnlineTitle(title: String) {
        onlineTitle = title
        showTitle()
    }

    fun showOnlineTitle() {
        online = true
        showTitle()
    }

    fun showOfflineTitle() {
        online = false
        showTitle()
    }

    private fun showTitle() {
        titleView.text = if (online) onlineTitle else "Offline"
    }
}

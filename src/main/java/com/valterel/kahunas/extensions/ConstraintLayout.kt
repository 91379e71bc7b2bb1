/*
 * Adds a back button to the channel list header, plus an action button for coach users when group
 * chat is enabled. It then pins them to the header's top corners with 16 dp margins.
 */
package com.valterel.kahunas.extensions

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.valterel.kahunas.chat.newChat.feature.channellist.dpToPx
import com.valterel.kahunas.supportingFiles.DataManager
import io.getstream.chat.android.ui.feature.channels.header.ChannelListHeaderView

fun ChannelListHeaderView.addHeaderButtons(
    backButton: ImageView,
    actionButton: ImageView
) {
    addView(backButton)

    if (DataManager.shared.currentUser?.isCoach == true &&
        DataManager.enableGroupChat) {
        addView(actionButton)
    }

    val constraintSet = ConstraintSet()
    // The header is cast to ConstraintLayout, and the cast throws if it is any other type.
    val constraintLayout = this as ConstraintLayout
    // Cloning copies the existing children's constraints, so applying the set keeps their layout;
    // constraints are keyed by view id.
    constraintSet.clone(constraintLayout)

    constraintSet.connect(backButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, dpToPx(16,context))
    constraintSet.connect(backButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, dpToPx(16,context))

    if (DataManager.shared.currentUser?.isCoach == true) {
        constraintSet.connect(actionButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16,context))
        constraintSet.connect(actionButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, dpToPx(16,context))
    }

    constraintSet.applyTo(constraintLayout)
}

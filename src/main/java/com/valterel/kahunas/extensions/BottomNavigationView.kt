/*
 * Shows a count badge with fixed offsets and a red background on a bottom navigation item, reusing
 * that item's badge on repeat calls.
 */
package com.valterel.kahunas.extensions

import androidx.core.content.ContextCompat
import com.valterel.kahunas.R
import com.google.android.material.bottomnavigation.BottomNavigationView

fun BottomNavigationView.setBadgeNumber(menuItemId: Int, count: Int) {
    val badge = getOrCreateBadge(menuItemId)
    badge.horizontalOffset = context.resources.getDimensionPixelSize(R.dimen.badge_horizontal_offset)
    badge.verticalOffset = context.resources.getDimensionPixelSize(R.dimen.badge_vertical_offset)
    // Zero or negative counts hide the badge.
    badge.isVisible = count > 0
    badge.number = count
    badge.backgroundColor = ContextCompat.getColor(context, R.color.newRedColor)
}

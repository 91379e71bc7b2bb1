/*
 * Checks the setBadgeNumber extension on BottomNavigationView. A positive count shows a badge with
 * that number, the app's red background and the horizontal offset from the badge dimension. A
 * count of zero hides that same badge object instead of removing it.
 */
package com.valterel.kahunas.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valterel.kahunas.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomNavigationViewTest {

    @Test
    fun badgeShowsPositiveCountsInRedAndHidesZero() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // CHAT only needs to match the id given to setBadgeNumber and getBadge.
        val nav = BottomNavigationView(activity).apply { menu.add(0, CHAT, 0, "Chat") }

        nav.setBadgeNumber(CHAT, 3)
        val badge = nav.getBadge(CHAT)!!
        assertTrue(badge.isVisible)
        assertEquals(3, badge.number)
        assertEquals(ContextCompat.getColor(activity, R.color.newRedColor), badge.backgroundColor)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.badge_horizontal_offset), badge.horizontalOffset)

        nav.setBadgeNumber(CHAT, 0)
        assertFalse(badge.isVisible)
    }

    private companion object {
        const val CHAT = 7
    }
}

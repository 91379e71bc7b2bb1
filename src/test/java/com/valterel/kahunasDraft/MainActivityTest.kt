/*
 * Tests MainActivity under Robolectric, with connectivity switched through setOnline before and
 * during launch. Online with no signed-in user, it fetches the app configuration and feature
 * flags, sets the theme manager's app title, starts LoginActivity and finishes. A later reconnect
 * must not repeat any of that. Offline it shows a no-internet dialog: retry only continues once
 * connected and cancel finishes the app. A separate test checks that cropPaddingFromDrawable trims
 * a bitmap to its non-transparent box.
 */
package com.valterel.kahunasDraft

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valterel.kahunas.login.LoginActivity
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.setOnline
import com.valterel.kahunas.testing.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val session = ApiSession()

    /**
     * Sets connectivity before the activity is built, so onCreate already sees the chosen state;
     * setup() runs create, start and resume.
     */
    private fun launch(online: Boolean): MainActivity {
        setOnline(session.app, online)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Waits for a started activity and then removes it from the shadow's queue; the !! requires an
     * explicit intent with a component.
     */
    private fun startedActivity(activity: MainActivity): String {
        until { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun withNoUserTheAppLoadsItsConfigurationAndShowsTheSignInScreen() {
        // The configuration record's app_title is expected to end up as KIOThemeManager's
        // appTitle.
        session.server.put("configurations", """{"coach_uuid":"coach-1","app_title":"Casey Coaching","main_color":"#1E88E5"}""")
        val activity = launch(online = true)

        assertEquals(LoginActivity::class.java.name, startedActivity(activity))
        assertTrue(activity.isFinishing)
        assertEquals("Casey Coaching", KIOThemeManager.shared.appTitle)
        // Exactly these two requests, in this order, are made before the sign-in screen starts.
        assertEquals(listOf("apps/coach-1/configuration", "feature-flags"), session.server.requests.map { it.path })
    }

    @Test
    fun aReconnectAfterTheStartStartsTheAppNoMore() {
        val activity = launch(online = true)
        assertEquals(LoginActivity::class.java.name, startedActivity(activity))
        setOnline(session.app, false)
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        setOnline(session.app, true)
        val end = System.currentTimeMillis() + 2000
        // until runs against a wall-clock deadline 2000 ms ahead, which gives any reconnect
        // handling time to run before the checks.
        until { System.currentTimeMillis() > end }
        assertEquals(listOf("apps/coach-1/configuration", "feature-flags"), session.server.requests.map { it.path })
        // The first started activity was already removed by startedActivity, so null means nothing
        // else was started.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun offlineTheNoInternetDialogShowsAndRetryClosesItOnlyWhenConnected() {
        val activity = launch(online = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please check your connection and try again.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Retry while still offline leaves the dialog up; idling the main looper runs any work the
        // click posted before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)

        setOnline(session.app, true)
        // Going online closes the dialog without any button press.
        until { !dialog.isShowing }
        // The dialog is shown again so that retry can be pressed while online, which must close it
        // and start LoginActivity.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(LoginActivity::class.java.name, startedActivity(activity))
    }

    @Test
    fun cancelOnTheNoInternetDialogClosesTheApp() {
        val activity = launch(online = false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button finishes the activity once the posted work has run.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cropPaddingFromDrawableCropsToTheOpaqueBox() {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        for (x in 10..89) for (y in 20..59) bitmap.setPixel(x, y, Color.RED)
        // Built without setup, so no lifecycle callback runs; the method is called on the bare
        // instance.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()

        val cropped = activity.cropPaddingFromDrawable(BitmapDrawable(session.app.resources, bitmap))
        assertEquals(80 to 40, cropped.width to cropped.height)
        assertEquals(Color.RED, cropped.getPixel(0, 0))
    }
}

/*
 * Checks LoginActivity's sign-in paths under Robolectric against a user stored on the session's
 * server: typed credentials, a wrong password, an empty field and a fingerprint match. Each test
 * builds the activity, fills the two fields and triggers sign-in. It then reads the started
 * activity, the dialog, the field error or the count of login requests.
 */
package com.valterel.kahunas.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.lobby.ClientHomeActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val session = ApiSession()

    /**
     * The user is stored on the server before the activity is built, so it exists when sign-in is
     * first requested; the typed values may differ from it to provoke failures.
     */
    private fun signInScreen(username: String, password: String): LoginActivity {
        session.server.put("users", """{"uuid":"client-1","user_token":"t-client","company":"User","email":"ann@example.com","password":"secret"}""")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.usernameEditText).setText(username)
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        return activity
    }

    private fun loginRequests() = session.server.requests.count { it.path == "login" }

    @Test
    fun aClientWhoSignsInIsRoutedToTheClientHome() {
        val activity = signInScreen("ann@example.com", "secret")
        activity.findViewById<View>(R.id.signInButton).performClick()
        // peekNextStartedActivity leaves the intent queued, so the assertion below can still take
        // it with nextStartedActivity.
        until { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(ClientHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals("client-1", DataManager.shared.getCurrentUser()!!.uuid)
        // A successful sign-in keeps the current user, keeps the password under its email and adds
        // that email to the set of app users.
        assertEquals("secret", DataManager.shared.getCurrentUserCredentials("ann@example.com"))
        assertEquals(setOf("ann@example.com"), DataManager.shared.getEmailsOfAppUsers())
    }

    @Test
    fun aWrongPasswordShowsTheServerMessage() {
        val activity = signInScreen("ann@example.com", "wrong")
        activity.findViewById<View>(R.id.signInButton).performClick()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("The email or password is incorrect", message.text.toString())
        assertNull(DataManager.shared.getCurrentUser())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anEmptyFieldShowsFieldEmptyErrorAndSendsNothing() {
        val activity = signInScreen("ann@example.com", "")
        activity.findViewById<View>(R.id.signInButton).performClick()
        // An empty password is rejected before any request is sent, so a single idle is enough and
        // the login count stays at 0.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Password can't be empty", activity.findViewById<EditText>(R.id.passwordEditText).error.toString())
        assertEquals(0, loginRequests())
    }

    @Test
    fun aFingerprintMatchSignsInWithTheStoredCredentialsAndWithoutThemNothingHappens() {
        val stranger = signInScreen("", "")
        // With nothing saved through saveCurrentUserCredentials, the fingerprint success is
        // expected to do nothing; the 200 ms sleep and the idle give any stray request time to
        // reach the server before the count is checked.
        stranger.fingerprintCallback.onAuthenticationSuccessful()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, loginRequests())
        assertNull(shadowOf(stranger).nextStartedActivity)

        DataManager.shared.saveCurrentUserCredentials("ann@example.com", "secret")
        // A fresh activity is built after the credentials are saved, and the fingerprint callback
        // alone signs in with them.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.fingerprintCallback.onAuthenticationSuccessful()
        until { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(ClientHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("client-1", DataManager.shared.getCurrentUser()!!.uuid)
    }
}

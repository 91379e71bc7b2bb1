/*
 * Checks, under Robolectric with the ApiSession rule, how handleFailure in BaseActivity and
 * BaseFragment turns each ErrorEntity into an alert. Each step runs a failure, drains the main
 * looper so the ErrorDialogFragment is added, reads its message and dismisses it, then compares
 * the message with the expected string resource. The tests also cover server errors that show
 * their own message, a callback that replaces the alert, timeouts, the neutral button opening
 * Gleap, and a deactivated account while viewing as a client.
 */
package com.valterel.kahunas.base.common.base

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.dialog.ErrorDialogFragment
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import io.gleap.Gleap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class FailureAlertActionsTest {
    @get:Rule
    val session = ApiSession()

    /**
     * A minimal ViewBinding over a bare FrameLayout, so the test hosts need no layout file.
     */
    class Binding(private val root: FrameLayout) : ViewBinding {
        override fun getRoot(): View = root
    }

    class HostActivity : BaseActivity<Binding>({ Binding(FrameLayout(it.context)) }) {
        override fun onViewInflated() {}
    }

    class HostFragment : BaseFragment<Binding, Int, Int>({ inflater, _, _ -> Binding(FrameLayout(inflater.context)) }) {
        // A throwaway view model built from 0 and Int::plus; render ignores the state, since only
        // failure handling is under test.
        override val viewModel = object : BaseViewModel<Int, Int>(0, Int::plus) {}
        override fun render(state: Int) {}
    }

    private val generic = R.string.something_went_wrong
    /**
     * Pairs each error kind with the text its alert must show; kinds without their own text expect
     * something_went_wrong.
     */
    private val kinds = listOf(
        ErrorEntity.BadRequest to R.string.failure_bad_request,
        ErrorEntity.InternalServerError to R.string.failure_bad_request,
        ErrorEntity.NotFound to R.string.failure_not_found,
        ErrorEntity.AndroidError to R.string.failure_android_error,
        ErrorEntity.UnSupportedMediaType to R.string.failure_unsupportedmedia,
        ErrorEntity.MalFormedJson to R.string.failure_malformedJson,
        ErrorEntity.JsonSyntaxException to R.string.failure_malformedJson,
        ErrorEntity.UniqueConstraintError to R.string.failure_unique_constraint,
        ErrorEntity.NetworkConnection to R.string.failure_network_connection,
        ErrorEntity.Forbidden to generic,
        ErrorEntity.Unknown(RuntimeException()) to generic,
        ErrorEntity.ApiRateLimitExceeded("limit") to generic,
        ErrorEntity.IllegalStateException to generic,
        ErrorEntity.AuthError to generic,
    )

    /**
     * Runs the queued main-looper work, where dialog fragments are added and removed.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun errorDialog(fm: FragmentManager) = fm.findFragmentByTag(ErrorDialogFragment.TAG) as ErrorDialogFragment?

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The open error alert's message; the alert is then closed. */
    private fun takeAlert(fm: FragmentManager): String {
        // Idles first so a pending dialog transaction is committed before the lookup.
        idle()
        val fragment = errorDialog(fm)!!
        val message = (fragment.dialog as AlertDialog).message()
        // dismissNow and a second idle ensure the next failure finds no alert left over.
        fragment.dismissNow()
        idle()
        return message
    }

    @Test
    fun activityShowsEachErrorKindsTextAndTimeoutsAsAPlainAlert() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager
        kinds.forEach { (error, text) ->
            activity.handleFailure(error)
            // The error itself is the assertion message, so a failure names the kind.
            assertEquals("$error", activity.getString(text), takeAlert(fm))
        }
        activity.handleFailure(ErrorEntity.ServerError(422, "Plan name taken"))
        assertEquals("Plan name taken", takeAlert(fm))

        var overridden = false
        // With a callback given, the test expects it to run instead of any alert.
        activity.handleFailure(ErrorEntity.ServerError(422, "Plan name taken")) { overridden = true }
        idle()
        assertTrue(overridden)
        assertNull(errorDialog(fm))

        // A timeout is expected to open a plain AlertDialog rather than the tagged error fragment,
        // so it is fetched as the latest dialog.
        activity.handleFailure(ErrorEntity.SocketTimedOutException)
        idle()
        assertNull(errorDialog(fm))
        val timeout = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.socket_timeout_message), timeout.message())
    }

    private fun hostFragment(): Pair<AppCompatActivity, HostFragment> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = HostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment
    }

    @Test
    fun fragmentShowsEachErrorKindsTextWithSupportAndRecordsIt() {
        val (activity, fragment) = hostFragment()
        val fm = fragment.childFragmentManager
        (kinds + (ErrorEntity.SocketTimedOutException to R.string.socket_timeout_message)).forEach { (error, text) ->
            fragment.handleFailure(error)
            // The fragment is expected to record the failure as lastError and flag the dialog
            // visible until it is dismissed.
            assertEquals(error, fragment.lastError)
            assertTrue(fragment.isDialogVisible)
            assertEquals("$error", activity.getString(text), takeAlert(fm))
            assertFalse(fragment.isDialogVisible)
        }

        var overridden = false
        fragment.handleFailure(ErrorEntity.ServerError(409, "Already logged")) { overridden = true }
        idle()
        assertTrue(overridden)
        assertNull(errorDialog(fm))
        // Even with the alert replaced by the callback, isDialogVisible is expected to stay true.
        assertTrue(fragment.isDialogVisible)

        fragment.handleFailure(ErrorEntity.ServerError(409, "Already logged"))
        idle()
        val dialog = errorDialog(fm)!!.dialog as AlertDialog
        assertEquals("Already logged", dialog.message())
        // Pressing the neutral button is expected to raise Gleap's openCount by exactly one.
        val opened = Gleap.getInstance().openCount
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(opened + 1, Gleap.getInstance().openCount)
    }

    @Test
    fun deactivatedAccountWhileViewingAsClientOnlyOffersOkWhichEndsTheVisit() {
        // Saved under kViewAsClientUUID so the app counts as viewing a client during this test.
        DataManager.shared.saveString("client-7", "kViewAsClientUUID")
        val (activity, fragment) = hostFragment()
        var overridden = false
        fragment.handleFailure(ErrorEntity.ServerError(403, "This account is deactivated")) { overridden = true }
        idle()
        // For a deactivated account while viewing as a client, the callback is expected to be
        // skipped in favour of a non-cancelable alert offering only OK.
        assertFalse(overridden)
        val errorFragment = errorDialog(fragment.childFragmentManager)!!
        val dialog = errorFragment.dialog as AlertDialog
        assertEquals("This account is deactivated", dialog.message())
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)

        // OK is expected to end the visit, so shouldGiveVisitedClientUser turns false, and to
        // finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(DataManager.shared.shouldGiveVisitedClientUser())
        assertTrue(activity.isFinishing)
    }
}

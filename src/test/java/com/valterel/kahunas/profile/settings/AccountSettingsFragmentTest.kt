/*
 * Covers the account settings screen that a client reaches through the home header's profile
 * button. openSettings returns the home and the settings fragment, pick selects a spinner entry by
 * its label and idles, and storedUser reads the client's record back from the session's server.
 * Tests check that spinner choices reach both the server and DataManager's current user. They also
 * check which setting blocks show for a given company value and set of saved flags.
 */
package com.valterel.kahunas.profile.settings

import android.view.View
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.client.ClientMainFragment
import com.valterel.kahunas.lobby.ClientHomeScreen
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import io.gleap.Gleap
import io.gleap.GleapActivationMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSettingsFragmentTest {
    @get:Rule
    val session = ApiSession()

    @After
    fun reset() = ClientHomeScreen.reset()

    /**
     * Two water units are offered, each shown as name(symbol), with Litre selected; the timezone
     * is one that the spinner lists.
     */
    private fun client(company: String = "User") =
        """{"uuid": "client-1", "user_token": "t-client", "company": "$company", "fullName": "Ann", "timezone": "Europe/London",
        "water_tracker": {"units": [{"name": "Litre", "symbol": "L"}, {"name": "Ounce", "symbol": "oz"}], "selectedUnit": {"name": "Litre", "symbol": "L"}}}"""

    /** The client home, then its header's profile button, as a client reaches the settings. */
    private fun openSettings(): Pair<ClientHomeScreen, AccountSettingsFragment> {
        val home = ClientHomeScreen()
        home.tap((home.shownFragment as ClientMainFragment).binding!!.headerView.profileButtonArea)
        assertEquals(R.id.profileFragment, home.destination)
        return home to home.shownFragment as AccountSettingsFragment
    }

    private fun Spinner.selected() = selectedItem?.toString()

    private fun ClientHomeScreen.pick(spinner: Spinner, label: String) {
        // first throws if no entry has the label, so a missing option fails the test right here.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        idle()
    }

    private fun storedUser() = session.server.all("users").single { it.get("uuid").asString == "client-1" }

    @Test
    fun aNewTimeZoneAndWaterUnitReachTheServerAndStay() {
        session.signIn(client())
        // The water unit row is expected to be visible with this flag saved as true.
        DataManager.shared.saveBoolean("IS_WATER_TRACK_ENABLED", true)
        val (home, settings) = openSettings()
        val zones = settings.binding!!.timezoneSpinner
        home.waitFor { zones.selected() == "Europe/London" }

        home.pick(zones, "America/NewYork") // shown without the underscore
        home.waitFor { storedUser().get("timezone").asString == "America/New_York" }
        // The server and the current user hold America/New_York, and the spinner must still show
        // the picked label after that update.
        home.waitFor { DataManager.shared.currentUser?.timezone == "America/New_York" && zones.selected() == "America/NewYork" }

        val water = settings.binding!!.waterLevelSpinner
        assertEquals(View.VISIBLE, settings.binding!!.waterLevelContainer.visibility)
        assertEquals("Litre(L)", water.selected())
        home.pick(water, "Ounce(oz)")
        home.waitFor { DataManager.shared.currentUser?.water_tracker?.selectedUnit?.symbol == "oz" }
        assertEquals("oz", storedUser().getAsJsonObject("water_tracker").getAsJsonObject("selectedUnit").get("symbol").asString)
    }

    @Test
    fun aZoneMissingFromTheListIsNotReplacedByTheFirstOne() {
        session.signIn(client().replace("Europe/London", "Mars/Olympus"))
        val (home, settings) = openSettings()
        home.waitFor { settings.binding!!.timezoneSpinner.count > 0 }
        // The one-second wait gives the screen time to save something on its own, and the server
        // must still hold the unlisted zone afterwards.
        val end = System.currentTimeMillis() + 1000
        until { System.currentTimeMillis() > end }
        assertEquals("Mars/Olympus", storedUser().get("timezone").asString)
        home.pick(settings.binding!!.timezoneSpinner, "America/NewYork")
        home.waitFor { storedUser().get("timezone").asString == "America/New_York" }
    }

    @Test
    fun theReportIssueMethodResetsOnceForANewVersionThenAPickedOneIsApplied() {
        session.signIn(client())
        // saveString takes the value first and the key second. A saved Shake method and a stored
        // last known version are expected to be reset to None as the screen opens.
        DataManager.shared.saveString("Shake", "kGleapMethod")
        DataManager.shared.saveString("2.6.9", "lastKnownVersion")
        val (home, settings) = openSettings()
        val method = settings.binding!!.reportIssueSpiner
        assertEquals("None", method.selected())
        assertEquals("None", DataManager.shared.getSavedString("kGleapMethod"))

        home.pick(method, "Shake")
        assertEquals("Shake", DataManager.shared.getSavedString("kGleapMethod"))
        // Picking a method saves it and also applies it to Gleap, whose only activation method
        // then is SHAKE.
        assertEquals(listOf(GleapActivationMethod.SHAKE), Gleap.getInstance().activationMethods)
    }

    @Test
    fun connectingWithoutTheHealthConnectAppShowsNoDeviceFound() {
        session.signIn(client())
        val (home, settings) = openSettings()
        assertEquals(View.VISIBLE, settings.binding!!.llBlockForAnUnAuthorizedUserInGoogle.visibility)
        home.tap(settings.binding!!.btnConnect)
        // Connect opens an offer dialog fragment under this tag. With the health app absent under
        // Robolectric, the offer's own connect button replaces it with a single different dialog
        // that has no connect button, and the authorized block stays hidden.
        val offer = home.activity.supportFragmentManager.findFragmentByTag("google_health_connection_dialog_fragment") as DialogFragment
        home.tap(offer.requireView().findViewById(R.id.btn_connect))
        val shown = home.activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        assertTrue(shown.requireView().findViewById<View>(R.id.btn_connect) == null && shown !== offer)
        assertEquals(View.GONE, settings.binding!!.llBlockForAnAuthorizedUserInGoogle.visibility)
    }

    @Test
    fun aCoachSeesNeitherWaterNorHealthConnectSettings() {
        session.signIn(client(company = "Coach"))
        DataManager.shared.saveBoolean("IS_WATER_TRACK_ENABLED", true)
        // A coach is taken straight to profileFragment through the NavController rather than
        // through the header, and even with water tracking enabled all three blocks are gone.
        val settings = ClientHomeScreen().let { home ->
            home.navController.navigate(R.id.profileFragment)
            home.idle()
            home.shownFragment as AccountSettingsFragment
        }
        with(settings.binding!!) {
            assertEquals(View.GONE, waterLevelContainer.visibility)
            assertEquals(View.GONE, llBlockForAnUnAuthorizedUserInGoogle.visibility)
            assertEquals(View.GONE, llBlockForAnAuthorizedUserInGoogle.visibility)
        }
    }
}

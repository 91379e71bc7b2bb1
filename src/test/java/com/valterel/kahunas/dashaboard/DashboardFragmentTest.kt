/*
 * Tests DashboardFragment hosted in a NavHostFragment on the client home graph, with its Koin
 * modules and a test WorkManager. Each test signs in a client, seeds any server records it needs,
 * launches the fragment and waits until the view model has loaded the user. Results are checked on
 * the bound views, on what the server stored, on DataManager's current user and on the latest
 * toast. The last test dispatches actions straight to the view model to check error messages and
 * the logout error.
 */
package com.valterel.kahunas.dashaboard

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.work.testing.WorkManagerTestInitHelper
import com.valterel.kahunas.R
import com.valterel.kahunas.dashaboard.action.DashboardAction
import com.valterel.kahunas.dashaboard.ui.DashboardFragment
import com.valterel.kahunas.data.moduleDeps.dashboardModules
import com.valterel.kahunas.data.moduleDeps.healthDataModules
import com.valterel.kahunas.dtos.graph.ClientDataRequestType
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardFragmentTest {
    @get:Rule
    val session = ApiSession()

    /**
     * The water target of 2000 and the ml symbol reappear in the tracker text "250 of 2000 ml".
     */
    private val client = """{"uuid":"client-9","user_token":"token-9","company":"User","fullName":"Sam",
        "water_tracker":{"target":2000,"selectedUnit":{"name":"Millilitre","symbol":"ml"}}}"""

    @Before
    fun modules() {
        loadKoinModules(listOf(networkModule, healthDataModules, dashboardModules))
        // the app's startup provider, which Robolectric does not run, initializes WorkManager on a device
        WorkManagerTestInitHelper.initializeTestWorkManager(session.app)
    }

    /** The home graph's daily check-ins destination, as the client home reaches it. */
    private fun launchDashboard(): DashboardFragment {
        // A plain activity hosts the graph, and moving its start to the daily check-ins
        // destination makes the only fragment a DashboardFragment; single() fails otherwise.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = NavHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        host.navController.graph = host.navController.navInflater.inflate(R.navigation.client_home_navigation)
            .apply { setStartDestination(R.id.viewDailyCheckInsFragment) }
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = host.childFragmentManager.fragments.single() as DashboardFragment
        // The fragment is returned only when loading has finished and the user is set, so the
        // tests start from a loaded state.
        until { !fragment.viewModel.state.value.isLoading && fragment.viewModel.state.value.user != null }
        return fragment
    }


    @Test
    fun loggedWaterReachesTheServerAndTheTracker() {
        session.signIn(client)
        val binding = launchDashboard().binding!!
        binding.waterInput.setText("250")
        binding.addWaterButton.performClick()
        // One logged amount of 250 ml must reach the server's water_intake record, the current
        // user's consumed value and the tracker text, and must clear the input.
        until { binding.waterConsumedTv.text.toString() == "Water today: 250 of 2000 ml" }
        assertEquals(250f, session.server.all("water_intake").single()["quantity"].asFloat)
        assertEquals(250f, DataManager.shared.currentUser?.water_tracker?.consumed)
        assertEquals("", binding.waterInput.text.toString())
    }

    @Test
    fun showsTheGraphsHabitsSettingsAndUnreadCountTheServerHolds() {
        val today = LocalDate.now()
        // Inserts a goal_countdown ten days ahead in front of fullName by string replacement, and
        // the goal group must then be visible.
        session.signIn(client.replace("\"fullName\"", "\"goal_countdown\":\"${today.plusDays(10)}\",\"fullName\""))
        session.server.put("graph_data", """{"user_uuid":"client-9","type":"WEIGHT","date":"${today.minusDays(3)}","value":81}""")
        session.server.put("graph_data", """{"user_uuid":"client-9","type":"WEIGHT","date":"${today.minusDays(1)}","value":80.5}""")
        // Three weights, one of them far older; the asserted "80.5 (2 entries)" shows that only
        // the two recent ones count and that 80.5 is the latest.
        session.server.put("graph_data", """{"user_uuid":"client-9","type":"WEIGHT","date":"${today.minusDays(90)}","value":90}""")
        session.server.put("daily_habit_logs", """{"user_uuid":"client-9","habit":"Walk","date":"$today","completed":true}""")
        // Water tracking is switched off in the user's config, so the tracker group must be gone.
        session.server.put("user_config", """{"user_uuid":"client-9","name":"IS_WATER_TRACK_ENABLED","value":false}""")
        session.server.put("messages", """{"receiver_uuid":"client-9","read":false}""")

        val binding = launchDashboard().binding!!
        // All the conditions are checked together, so the assertions below run only once every
        // part of the dashboard has arrived.
        until {
            binding.unreadMessagesTv.text.toString() == "Unread messages: 1" && binding.weightGraphTv.text.startsWith("Weight: 80.5") &&
                binding.dailyHabitsTv.text.toString() == "Daily habits logged: 1" && binding.stepsGraphTv.text.toString() == "Steps: No data yet (0 days)" &&
                DataManager.shared.currentUser?.daily_habit != null
        }
        assertEquals("Weight: 80.5 (2 entries)", binding.weightGraphTv.text.toString())
        assertEquals("Steps: No data yet (0 days)", binding.stepsGraphTv.text.toString())
        assertEquals("Daily habits logged: 1", binding.dailyHabitsTv.text.toString())
        assertEquals(View.GONE, binding.waterTrackerGroup.visibility)
        assertEquals(View.VISIBLE, binding.goalGroup.visibility)
        assertNotNull(DataManager.shared.currentUser?.daily_habit)
    }

    @Test
    fun theStepsButtonSaysWhenHealthConnectIsNotThere() {
        session.signIn(client)
        // The test environment has no Health Connect, so this toast is the expected answer to the
        // steps button.
        launchDashboard().binding!!.stepsButton.performClick()
        until { ShadowToast.getTextOfLatestToast() == "Health Connect is not available or not connected." }
    }

    @Test
    fun aFailingCallShowsItsMessageAndAnEndedSessionLogsOut() {
        session.signIn(client)
        val viewModel = launchDashboard().viewModel
        // A zero quantity makes the call fail, and its message must reach both the state and a
        // toast.
        viewModel.dispatch(DashboardAction.PostWaterIntake(0f, 0f))
        until { viewModel.state.value.message == "The quantity must be more than zero" }
        assertEquals("The quantity must be more than zero", ShadowToast.getTextOfLatestToast())

        // Swapping in a token the server does not know makes the next call end the session, which
        // shows up as a logout error with LOGOUT_CODE.
        DataManager.shared.updateToken("a token the server no longer knows")
        viewModel.dispatch(DashboardAction.GetWeightGraphData(ClientDataRequestType.WEIGHT, "2024-01-01", "2024-01-31"))
        until { viewModel.state.value.logoutError != null }
        assertEquals(NetworkError.LOGOUT_CODE, viewModel.state.value.logoutError?.code)
    }
}

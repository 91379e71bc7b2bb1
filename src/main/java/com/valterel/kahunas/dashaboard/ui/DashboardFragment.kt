/*
 * Renders DashBoardState in the render override and sends requests to DashboardViewModel as
 * DashboardAction dispatches. onViewCreated wires the water and steps buttons and dispatches five
 * loads; their answers come back as new states, and render redraws every widget from the latest
 * one, falling back to the stored signed-in user while the state has none. shownUser and
 * shownMessage remember what was last shown, so the goal countdown and toasts are not pushed again
 * on every render.
 */
package com.valterel.kahunas.dashaboard.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.valterel.kahunas.R
import com.valterel.kahunas.base.AppState
import com.valterel.kahunas.base.KahunasWorkManagerHelper
import com.valterel.kahunas.base.common.base.BaseFragment
import com.valterel.kahunas.checkIn.utils.KahunasClientGoalMonitor
import com.valterel.kahunas.dashaboard.DashboardViewModel
import com.valterel.kahunas.dashaboard.action.DashboardAction
import com.valterel.kahunas.dashaboard.state.DashBoardState
import com.valterel.kahunas.dashaboard.ui.extension.checkHealthConnectAndShowSteps
import com.valterel.kahunas.databinding.DashboardFragmentBinding
import com.valterel.kahunas.dtos.graph.ClientDataRequestType
import com.valterel.kahunas.dtos.graph.ClientGraphData
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.wearables.HealthConnectProvider
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The client's dashboard: the goal countdown, today's water (with logging), the weight and steps of
 * the last 30 days, the daily habits and the unread messages. Yesterday's health data is sent once
 * a day, here and by the daily sync worker.
 */
class DashboardFragment :
    BaseFragment<DashboardFragmentBinding, DashBoardState, DashboardAction>(DashboardFragmentBinding::inflate) {

    /**
     * Provided by Koin and scoped to this fragment.
     */
    override val viewModel: DashboardViewModel by viewModel()
    private var goalMonitor: KahunasClientGoalMonitor? = null
    /**
     * Compared by reference in render; null makes the next render push the goal to the monitor.
     */
    private var shownUser: KIOUser? = null
    /**
     * The last toasted text; the same text in later states is not toasted again, while a different
     * text still is.
     */
    private var shownMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KahunasWorkManagerHelper.scheduleDailyCheckInSyncWorker(requireContext())
        // The sync runs only when Health Connect is available, nothing was synced in the last 24
        // hours and every health permission is granted.
        if (HealthConnectProvider.isHealthConnectAvailable(requireContext()) && !DataManager.shared.isDataSyncedInLast24Hours()) {
            lifecycleScope.launch {
                if (HealthConnectProvider.isAllHealthPermissionsGranted(requireContext())) viewModel.syncHealthData()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        goalMonitor = KahunasClientGoalMonitor(binding)
        // Reset so the first render of this view updates the new monitor, which is bound to the
        // new binding.
        shownUser = null
        binding.addWaterButton.setOnClickListener {
            val amount = binding.waterInput.text.toString().toFloatOrNull()
            // Blank or non-numeric text gives null, and zero or negative amounts are refused; e.g.
            // "0.5" is sent, while "0" and "abc" set the field error instead.
            if (amount == null || amount <= 0f) {
                binding.waterInput.error = getString(R.string.field_empty_error, getString(R.string.dashboard_water_hint))
            } else {
                // The same number is passed both as quantity and as inputFieldValue.
                viewModel.dispatch(DashboardAction.PostWaterIntake(amount, amount))
            }
        }
        binding.stepsButton.setOnClickListener {
            val activity = activity as? AppCompatActivity ?: return@setOnClickListener
            lifecycleScope.launch {
                checkHealthConnectAndShowSteps(activity) {
                    Toast.makeText(activity, R.string.dashboard_health_connect_unavailable, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Clears the typed amount whenever the view model posts a water record update.
        viewModel.waterTrackerRecordUpdate.observe(viewLifecycleOwner) { binding.waterInput.text.clear() }
        // Collected in the view's lifecycle scope, so collection stops with the view; only true
        // values show the snackbar.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.healthDataSyncLiveData.collect { if (it) showSnackBar(R.string.heatlth_data_sync_msg, "") {} }
        }

        // The graphs span today minus 30 days through today, both as yyyy-MM-dd strings from
        // LocalDate.toString.
        val today = LocalDate.now()
        val from = today.minusDays(30).toString()
        // Five independent requests; render draws each widget from whatever the state holds at
        // that moment.
        viewModel.dispatch(DashboardAction.GetUserLocalConfig)
        viewModel.dispatch(DashboardAction.RefreshUserProfile)
        viewModel.dispatch(DashboardAction.GetDailyHabits)
        viewModel.dispatch(DashboardAction.GetWeightGraphData(ClientDataRequestType.WEIGHT, from, today.toString()))
        viewModel.dispatch(DashboardAction.GetStepsGraphData(ClientDataRequestType.STEPS, from, today.toString()))
    }

    override fun onStop() {
        super.onStop()
        // Stops the countdown while the screen is hidden; clearing shownUser makes the next render
        // call updateGoalStatus again.
        goalMonitor?.stopGoalCountdownTimer()
        shownUser = null
    }

    override fun render(state: DashBoardState) {
        val binding = binding ?: return
        // Until the RefreshUserProfile answer arrives, state.user is null and the stored signed-in
        // user is shown.
        val user = state.user ?: DataManager.shared.currentUser
        // A reference check, so the goal is sent again only when a different user object arrives,
        // not on each loading or toast change.
        if (user !== shownUser) {
            shownUser = user
            goalMonitor?.updateGoalStatus(user?.goal_title, user?.goal_countdown)
        }
        binding.progressBar.isVisible = state.isLoading

        val tracker = state.waterTracker ?: user?.water_tracker
        // Hidden only when the config has that entry and its value is false; a missing entry or an
        // empty config keeps the group visible.
        binding.waterTrackerGroup.isVisible =
            state.localConfig.firstOrNull { it.name == DashboardViewModel.IS_WATER_TRACK_ENABLED }?.value != false
        binding.waterConsumedTv.text = getString(
            R.string.dashboard_water_consumed, format(tracker?.consumed ?: 0f), format(tracker?.target ?: 0f), tracker?.selectedUnit?.symbol ?: ""
        )
        // Shows the last point that has a value and the number of points, e.g. values [70.5, null,
        // 71] give "71" and 3.
        binding.weightGraphTv.text = getString(R.string.dashboard_weight_graph, lastValue(state.weightGraph), state.weightGraph.size)
        binding.stepsGraphTv.text = getString(R.string.dashboard_steps_graph, lastValue(state.stepsGraph), state.stepsGraph.size)
        // Counts completed logs in the state's habits, or in the user's stored habits before they
        // load; no habits gives 0.
        binding.dailyHabitsTv.text = getString(
            R.string.dashboard_daily_habits, (state.dailyHabits ?: user?.daily_habit)?.logs?.count { it.completed == true } ?: 0
        )
        binding.unreadMessagesTv.text = getString(R.string.dashboard_unread_messages, state.unreadMessageCount)

        state.message?.takeIf { it != shownMessage }?.let {
            shownMessage = it
            Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
        }
        // Every render with a logoutError calls showLogout; the isDialogVisible check there keeps
        // it to one dialog.
        state.logoutError?.let { error -> showLogout(error.message) }
    }

    /** The session ended: after the alert the user is signed out and the app starts again at sign-in. */
    private fun showLogout(message: String?) {
        // The dialog cannot be cancelled and its only button signs out and restarts the app, so
        // the flag stays set.
        if (!isAdded || isDialogVisible) return
        isDialogVisible = true
        AlertDialog.Builder(requireContext())
            .setMessage(message ?: getString(R.string.something_went_wrong))
            .setCancelable(false)
            .setPositiveButton(R.string.action_ok) { _, _ ->
                DataManager.shared.logoutUser()
                activity?.let { AppState.restartApp(it) }
            }
            .show()
    }

    private fun lastValue(points: List<ClientGraphData>) =
        points.lastOrNull { it.value != null }?.value?.let { format(it) } ?: getString(R.string.dashboard_no_data)

    /**
     * Whole numbers drop the fraction: 2.0 gives "2", while 2.5 gives "2.5".
     */
    private fun format(value: Float) = if (value % 1f == 0f) value.toInt().toString() else value.toString()
}

/*
 * Shows and edits account settings, binding the timezone, app theme, issue-report trigger and
 * water-tracking unit each to a Spinner whose listener saves the choice through DataManager.shared
 * or the Koin-injected view model, and for clients it also manages the Health Connect link.
 * onViewCreated wires everything in order: loadData starts an asynchronous timezone fetch that
 * setData later turns into the spinner contents, setupUI and setTheme style the views, then each
 * spinner gets its adapter, initial selection and listener. DataManager.shared holds the current
 * user and the saved strings and flags that listeners compare against before sending updates.
 * Health Connect dialogs open either directly or through the view model's dialogLayout flow, and
 * dialog callbacks set the showRefreshHomePage flag.
 */
package com.valterel.kahunas.profile.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.health.connect.client.HealthConnectClient
import androidx.lifecycle.lifecycleScope
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.client.dialogs.GoogleHealthConnectionDialogFinishClick
import com.valterel.kahunas.client.dialogs.GoogleHealthConnectionDialogFragment
import com.valterel.kahunas.client.dialogs.GoogleHealthConnectionSuccessCallback
import com.valterel.kahunas.client.dialogs.NewUpdateAvailableDialogContinueClick
import com.valterel.kahunas.data.gleap.GleapHelper
import com.valterel.kahunas.databinding.FragmentAccountSettingsBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIOTimezone
import com.valterel.kahunas.supportingFiles.wearables.HealthConnectProvider
import com.valterel.kahunas.supportingFiles.wearables.WearableConstants
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements three dialog callback interfaces so it can hand itself to
 * GoogleHealthConnectionDialogFragment and react when a connection finishes or succeeds.
 */
class AccountSettingsFragment :
    BaseFragment<FragmentAccountSettingsBinding>(FragmentAccountSettingsBinding::inflate),
    NewUpdateAvailableDialogContinueClick,
    GoogleHealthConnectionSuccessCallback,
    GoogleHealthConnectionDialogFinishClick {

    /**
     * Spinner references are copied from the binding in onViewCreated and stay null until then;
     * setData and setupReportIssueSpinner rely on them being set first.
     */
    var timezoneSpinner: Spinner? = null
    var themeSpinner: Spinner? = null
    var reportIssueSpinner: Spinner? = null

    /**
     * Replaced wholesale by each successful fetch; spinner positions index straight into this
     * list, so setData must rebuild the adapter from the same list.
     */
    var timezoneList = arrayListOf<KIOTimezone>()
    // True while the spinner shows the first zone only because the user's zone is not listed;
    // that selection is not the user's pick and sends no update.
    private var skipTimezoneSelection = false
    /**
     * Entries are the exact strings saved under kAppTheme, so a saved value maps back to a spinner
     * position with indexOf.
     */
    val themesArray = arrayOf("System", "Light", "Dark")
    /**
     * Entries are saved verbatim under kGleapMethod; None is also the fallback when nothing is
     * saved.
     */
    val reportIssueArray = arrayOf("None", "Shake", "Triple Tap")
    /**
     * Holds labels of the form name(symbol), e.g. a unit named Litres with symbol L gives
     * Litres(L); the water listener maps a position back to its unit by rebuilding that label.
     */
    var waterLevelArray = arrayOf("")
    private val accountSettingsFragmentViewModel: AccountSettingsFragmentViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timezoneSpinner = binding?.timezoneSpinner

        // loadData only starts the fetch, so the timezone listener set below is already in place
        // when setData later assigns the adapter and selection.
        loadData()
        setupUI()
        setTheme()

        timezoneSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (skipTimezoneSelection) {
                    skipTimezoneSelection = false
                    return
                }
                // Only a zone that differs from the stored one is sent; after the update the list
                // is fetched again, which rebuilds the adapter and selection through setData.
                val timezone = timezoneList[position].timezone
                if (timezone != null) {
                    if (timezone != DataManager.shared.currentUser?.timezone) {
                        accountSettingsFragmentViewModel.updateTimeZone(timezone) {
                            loadData()
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        themeSpinner = binding?.themeSpinner

        themeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedTheme = themesArray[position]
                // Read before saving so the previous theme can be compared with the new pick
                // further down.
                val currentTheme = DataManager.shared.getSavedString("kAppTheme")
                DataManager.shared.saveString(selectedTheme, "kAppTheme")

                // The first selection only marks the spinner as initialised and does not restart the app
                if (DataManager.shared.getBoolean("isSpinnerInitialized") == false) {
                    DataManager.shared.saveBoolean("isSpinnerInitialized", true)
                    return
                }

                // Only a real change reapplies the theme and restarts; CLEAR_TASK with NEW_TASK
                // drops the whole activity stack so every screen is recreated with the new theme.
                if (currentTheme != selectedTheme) {
                    KIOThemeManager.shared.setAppTheme()
                    try {
                        val intent =
							Intent(requireContext(), Class.forName("com.valterel.kahunasDraft.MainActivity"))
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        requireActivity().overridePendingTransition(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left
                        )
                    } catch (e: ClassNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        themeSpinner?.setAdapter(context?.let { ArrayAdapter(it, R.layout.item_spinner, themesArray) })
        // With no saved theme the spinner starts on System, index 0.
        val currentTheme = DataManager.shared.getSavedString("kAppTheme") ?: "System"
        val index = themesArray.indexOf(currentTheme)
        themeSpinner?.setSelection(index)

        reportIssueSpinner = binding?.reportIssueSpiner

        reportIssueSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedMethod = reportIssueArray[position]
                DataManager.shared.saveString(selectedMethod, "kGleapMethod")
                GleapHelper.updateGleapActivationMethod()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Ends up empty when the user, water tracker or unit list is missing, which gives the
        // spinner an empty adapter.
        waterLevelArray = DataManager.shared.currentUser?.water_tracker?.units?.map {
            "${it.name}(${it.symbol})"
        }?.toTypedArray() ?: emptyArray()

        binding?.waterLevelSpinner?.setAdapter(context?.let {
            ArrayAdapter(
                it,
                R.layout.item_spinner,
                waterLevelArray
            )
        })

        // Each unit whose symbol equals the saved selected unit calls setSelection, so if several
        // match, the last one wins.
        DataManager.shared.currentUser?.water_tracker?.units?.forEachIndexed { index, it ->
            if (it.symbol == DataManager.shared.currentUser?.water_tracker?.selectedUnit?.symbol) {
                binding?.waterLevelSpinner?.setSelection(index)
            }
        }

        binding?.waterLevelSpinner?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The unit is found by its label rather than by position; only a unit
                    // differing from the saved one is sent, and the local selectedUnit changes
                    // only inside the update callback.
                    DataManager.shared.currentUser?.water_tracker?.units?.firstOrNull {
                        "${it.name}(${it.symbol})" == waterLevelArray[position]
                    }?.let { unit ->
                        if (unit.symbol != DataManager.shared.currentUser?.water_tracker?.selectedUnit?.symbol) {
                            accountSettingsFragmentViewModel.updateWaterLevelUnit(unit.symbol) {
                                DataManager.shared.currentUser?.water_tracker?.selectedUnit = unit
                            }
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // This replaces the report-issue listener installed above; a selection of another method
        // saves it and applies it through GleapHelper.updateGleapActivationMethod().
        setupReportIssueSpinner()

        // Health Connect buttons, the dialog observer and the connected or not-connected blocks
        // are set up for clients only.
        if (DataManager.shared.currentUser?.isClient == true) {
            initListeners()
            initObservers()
            showBlockForAnUnJoinedGoogleHealthConnect()
            showGoogleHealthConnectOptionsIfUserIsConnect()
        }

        // Hidden for non-clients and on devices below Android 9 (API 28, Build.VERSION_CODES.P),
        // even after the client setup above ran.
        if (DataManager.shared.currentUser?.isClient != true || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            hideWearableContainers()
        }
    }

    /**
     * The adapter is set first so the selection index below refers to reportIssueArray entries.
     */
    private fun setupReportIssueSpinner() {
        val storedVersion = DataManager.shared.getSavedString("lastKnownVersion")

        reportIssueSpinner?.setAdapter(
            context?.let {
                ArrayAdapter(
                    it,
                    R.layout.item_spinner,
                    reportIssueArray
                )
            }
        )

        var currentMethod = DataManager.shared.getSavedString("kGleapMethod")

        // A missing stored version also differs from 2.6.10, so a first run takes this branch too;
        // once 2.6.10 is saved, later calls skip it.
        val forceSave = storedVersion != "2.6.10"

        // Reset the report method once when the stored version differs
        if (forceSave) {
            // The reset only rewrites saved values; GleapHelper.updateGleapActivationMethod is not
            // called here.
            DataManager.shared.saveString("None", "kGleapMethod")
            DataManager.shared.saveString("2.6.10", "lastKnownVersion")
            currentMethod = "None"
        }

        // A saved value that is not in the array gives -1, and the spinner then keeps its current
        // position.
        val index = reportIssueArray.indexOf(currentMethod ?: "None")
        if (index >= 0) {
            reportIssueSpinner?.setSelection(index, false)
        }

        reportIssueSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedMethod = reportIssueArray[position]

                val savedMethod = DataManager.shared.getSavedString("kGleapMethod")

                // Comparing against the saved value keeps the spinner's initial selection callback
                // from re-applying the method already saved.
                if (selectedMethod != savedMethod) {
                    DataManager.shared.saveString(selectedMethod, "kGleapMethod")
                    GleapHelper.updateGleapActivationMethod()
                    return
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * With no current user nothing changes; otherwise the container's visibility and the spinner's
     * enabled state depend on the view mode and role.
     */
    private fun setupUI() {
        DataManager.shared.currentUser?.let { user ->
            binding?.waterLevelContainer?.apply {
               visibility = when {
                    // Checked before isCoach, so while viewAsClientUUID is set the spinner is
                    // disabled and covered, and IS_WATER_TRACK_ENABLED alone decides whether the
                    // container shows, even for a coach.
                    DataManager.shared.viewAsClientUUID != null -> {
                        binding?.waterLevelSpinner?.isEnabled = false
                        binding?.spinnerDisabledCover?.visibility = View.VISIBLE

                        if (DataManager.shared.getBoolean("IS_WATER_TRACK_ENABLED")) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    // Outside view-as mode, coaches never see the water container.
                    user.isCoach -> {
                        View.GONE
                    }
                    else -> {
                        binding?.spinnerDisabledCover?.visibility = View.GONE

                        if (DataManager.shared.getBoolean("IS_WATER_TRACK_ENABLED")) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                }
            }
        }
    }

    private fun setTheme() {
        // Returns early, leaving the connect button unstyled, when the theme manager gives no
        // accent color.
        val accentColor = KIOThemeManager.shared.accentColor() ?: return
        binding?.apply {
            btnConnect.setBackgroundColor(KIOThemeManager.shared.accentShade())
            btnConnect.iconTint = ColorStateList.valueOf(accentColor)
            btnConnect.setTextColor(accentColor)
        }
    }

    fun loadData() {
        // Of the three handlers passed to either, only the second, which receives the timezone
        // list, does anything; the first and third are empty lambdas, so those outcomes leave the
        // spinner unchanged.
        accountSettingsFragmentViewModel.fetchTimeZones(
            completion = {
                it.either(
                    { },
                    { timezones ->
                        timezoneList = timezones
                        setData()
                    },
                    { }
                )
            }
        )
    }

    fun setData() {
        // Titles drop underscores, e.g. America/New_York becomes America/NewYork; a null zone
        // becomes an empty title so positions still line up with timezoneList.
        val timezoneTitles = timezoneList.map { it.timezone.orEmpty().replace("_", "") }

        timezoneSpinner?.adapter =
            context?.let {
                ArrayAdapter(
                    it,
                    R.layout.item_spinner,
                    timezoneTitles
                )
            }

        val selectedTimezone = DataManager.shared.currentUser?.timezone
        // indexOfFirst gives -1 when the user's zone is not in the fetched list; the spinner then
        // stays on the first zone, which the listener does not send.
        val selectedIndex = timezoneList.indexOfFirst { it.timezone == selectedTimezone }
        skipTimezoneSelection = selectedIndex < 0
        if (selectedIndex >= 0) timezoneSpinner?.setSelection(selectedIndex)
    }

    /**
     * Wires the disconnect, field-mapping and connect buttons; called only for clients.
     */
    private fun initListeners() {
        binding?.btnDisconnect?.setOnClickListener {
            Extensions.showAlert(
                requireActivity(),
                message = getString(R.string.are_you_sure_you_want_to_disconnect_your_device),
                positiveButtonText = getString(R.string.yes),
                positiveButtonListener = { _, _ ->
                    if (HealthConnectProvider.isHealthConnectAvailable(requireContext())) {
                        deleteGoogleHealthConnectPermissions()
                        // These flags are saved at once, while the revoke in
                        // deleteGoogleHealthConnectPermissions runs later inside a coroutine.
                        DataManager.shared.saveBoolean("showRefreshHomePage", true)
                        DataManager.shared.saveBoolean("dataFlag", true)
                    } else {
                        showBlockForAnUnJoinedGoogleHealthConnect()
                    }
                },
                negativeButtonText = getString(R.string.no),
                negativeButtonListener = { dialog, _ ->
                    dialog.dismiss()
                }
            )
        }

        // Opens the connection dialog with the synchronize-data layout and no callbacks.
        binding?.btnSelectFieldsForMapping?.setOnClickListener {
            GoogleHealthConnectionDialogFragment
                .newInstance(R.layout.dialog_google_health_syncronize_data_layout)
                .show(
                    requireActivity().supportFragmentManager,
                    "google_health_connection_dialog_fragment"
                )
        }

        binding?.btnConnect?.setOnClickListener {
            connectToGoogleHealthConnectIfInstalled()
        }
    }

    private fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "Unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown"
        }
    }

    private fun initObservers() {
        // Each layout id emitted on dialogLayout opens a connection dialog with that layout, e.g.
        // the no-device layout set by openNoDeviceFoundDialog; collection is suspended while the
        // fragment is below the started state.
        lifecycleScope.launchWhenStarted {
            accountSettingsFragmentViewModel.dialogLayout.collect { layout ->
                GoogleHealthConnectionDialogFragment
                    .newInstance(layout)
                    .show(
                        requireActivity().supportFragmentManager,
                        "google_health_connection_dialog_fragment"
                    )
            }
        }
    }

    /**
     * Passes this fragment as both the finish and the success callback, so either outcome reaches
     * the overrides at the end of the class.
     */
    private fun connectToGoogleHealthConnectIfInstalled() {
        GoogleHealthConnectionDialogFragment
            .newInstance(
                googleHealthConnectionDialogFinishClick = this,
                googleHealthConnectionSuccessCallback = this
            )
            .show(
                requireActivity().supportFragmentManager,
                "google_health_connection_dialog_fragment"
            )
    }

    private fun openNoDeviceFoundDialog() {
        accountSettingsFragmentViewModel.setDialogLayout(R.layout.dialog_google_health_no_device_found_layout)
    }

    /**
     * When the SDK or Health Connect is unavailable neither block changes; onViewCreated has
     * already shown the not-connected block beforehand.
     */
    private fun showGoogleHealthConnectOptionsIfUserIsConnect() {
        if (HealthConnectProvider.isHealthConnectSDKAvailable(requireContext(), requireActivity().packageName)) {
            if (HealthConnectProvider.isHealthConnectAvailable(requireContext())) {
                lifecycleScope.launchWhenStarted {
                    // Counts as connected only when every permission is granted and the saved
                    // connected flag is true; either one alone shows the not-connected block.
                    if (HealthConnectProvider.isAllHealthPermissionsGranted(requireContext()) &&
                            DataManager.shared.getBoolean(WearableConstants.IS_HEALTH_CONNECT_CONNECTED)
                    ) {
                        showBlockForAnJoinedGoogleHealthConnect()
                    } else {
                        showBlockForAnUnJoinedGoogleHealthConnect()
                    }
                }
            }
        }
    }

    /**
     * The UI and the two saved flags switch to disconnected before the revoke, so they stay that
     * way even if it throws; stepContainerIsClickable is cleared only after a revoke that returns
     * normally.
     */
    private fun deleteGoogleHealthConnectPermissions() {
        lifecycleScope.launchWhenStarted {
            try {
                showBlockForAnUnJoinedGoogleHealthConnect()
                DataManager.shared.saveBoolean(
                    WearableConstants.IS_HEALTH_CONNECT_CONNECTED,
                    false
                )
                DataManager.shared.saveBoolean("historyPermissionGranted", false)
                // The revoke runs on the IO dispatcher and this call waits for it, so its errors
                // are caught here.
                revokeHealthConnectPermissions()
                Log.d(TAG, "All permissions revoked successfully")
                DataManager.shared.saveBoolean("stepContainerIsClickable", false)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to revoke permissions", e)
            }
        }
    }

    private fun showBlockForAnJoinedGoogleHealthConnect() {
        binding?.llBlockForAnAuthorizedUserInGoogle?.visibility = View.VISIBLE
        binding?.llBlockForAnUnAuthorizedUserInGoogle?.visibility = View.GONE
    }

    private fun showBlockForAnUnJoinedGoogleHealthConnect() {
        binding?.llBlockForAnAuthorizedUserInGoogle?.visibility = View.GONE
        binding?.llBlockForAnUnAuthorizedUserInGoogle?.visibility = View.VISIBLE
    }

    /**
     * getOrCreate runs on the caller's dispatcher; only the revokeAllPermissions call moves to IO.
     */
    private suspend fun revokeHealthConnectPermissions() {
        val healthConnectClient = HealthConnectClient.getOrCreate(requireContext())
        withContext(Dispatchers.IO) {
            healthConnectClient.permissionController.revokeAllPermissions()
        }
    }

    /**
     * Also hides the synchronize forms container, which the connected and not-connected block
     * helpers never touch.
     */
    private fun hideWearableContainers() {
        binding?.llBlockForAnUnAuthorizedUserInGoogle?.visibility = View.GONE
        binding?.llBlockForAnAuthorizedUserInGoogle?.visibility = View.GONE
        binding?.llSynchronizeFormsContainer?.visibility = View.GONE
    }

    companion object {
        /**
         * Log tag used when logging the result of the permission revoke.
         */
        val TAG: String = AccountSettingsFragment::class.java.simpleName
    }

    /**
     * Opens the connection dialog with only the success callback, so finishing it does not reach
     * onGoogleHealthConnectionDialogFinishClick.
     */
    override fun onNewUpdateAvailableDialogContinueClick() {
        GoogleHealthConnectionDialogFragment
            .newInstance(googleHealthConnectionDialogFinishClick = null, googleHealthConnectionSuccessCallback = this)
            .show(
                requireActivity().supportFragmentManager,
                "google_health_connection_dialog_fragment")
    }

    /**
     * Marks the home page for refresh and switches to the connected block.
     */
    override fun onConnectionSuccess() {
        DataManager.shared.saveBoolean("showRefreshHomePage", true)
        showBlockForAnJoinedGoogleHealthConnect()
    }

    override fun onGoogleHealthConnectionDialogFinishClick() {
        // Only sets the refresh flag; the visible block stays as it was.
        DataManager.shared.saveBoolean("showRefreshHomePage", true)
    }
}

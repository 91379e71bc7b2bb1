/*
 * Runs the client's main screen. On creation it may show the health connection dialog, starts
 * listening for sync results, and starts a health data sync only if Health Connect is available,
 * no sync happened in the last 24 hours and all health permissions are granted. Each view creation
 * builds a ClientMainProvider around this fragment and its view model. onStart and onStop then
 * pass badge receiver registration and goal status handling to that provider.
 */
package com.valterel.kahunas.client

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.client.dialogs.GoogleHealthConnectionDialogFinishClick
import com.valterel.kahunas.client.dialogs.GoogleHealthConnectionDialogFragment
import com.valterel.kahunas.client.dialogs.NewUpdateAvailableDialogContinueClick
import com.valterel.kahunas.data.business.FetchAndUpdateUserProfileUseCase
import com.valterel.kahunas.databinding.FragmentClientMainBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.wearables.HealthConnectProvider
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

class ClientMainFragment : BaseFragment<FragmentClientMainBinding>(FragmentClientMainBinding::inflate),
    NewUpdateAvailableDialogContinueClick, GoogleHealthConnectionDialogFinishClick {
    /**
     * This stays null until the first onViewCreated, so the ?. calls in onStart and onStop do
     * nothing before then.
     */
    var provider: ClientMainProvider? = null

    private val viewModel: ClientMainViewModel by viewModels()
    /**
     * Koin resolves this lazily, on its first access inside updateProfile.
     */
    val fetchAndUpdateUserProfileUseCase: FetchAndUpdateUserProfileUseCase by KoinJavaComponent.inject(
        FetchAndUpdateUserProfileUseCase::class.java,
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set on every view creation and cleared when this fragment's view is destroyed.
        instance = this
        // Each time the view is recreated, a new provider replaces the old one.
        provider =
            ClientMainProvider(
                this,
                viewModel,
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs in onCreate, before any view exists, so it runs once per fragment instance and
        // not again when the view is recreated.
        showGoogleHealthConnectionDialogIfNeed()
        setupObserver()
        if (HealthConnectProvider.isHealthConnectAvailable(requireContext())) {
            syncHealthData()
        }
    }

    private fun syncHealthData() {
        // The permission check runs inside the coroutine, after the 24-hour check has already
        // passed.
        if (!DataManager().isDataSyncedInLast24Hours()) {
            lifecycleScope.launch {
                if (HealthConnectProvider.isAllHealthPermissionsGranted(requireContext())) {
                    viewModel.syncHealthData()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        provider?.registerBadgesBroadcastReceiver()
        provider?.checkClientGoalStatus()
        provider?.updateHeader()
    }

    override fun onStop() {
        super.onStop()
        provider?.unRegisterBadgesBroadcastReceiver()
        provider?.stopClientGoalStatus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The identity check stops an older fragment's teardown from clearing an instance that a
        // newer fragment has already set.
        if (instance === this) instance = null
    }

    private fun showStepsCounter(steps: Int) {
        binding?.tvStepsCounter?.text = steps.toString()
        binding?.clStepsCounterContainer?.visibility = View.VISIBLE
    }

    private fun hideStepsCounter() {
        binding?.clStepsCounterContainer?.visibility = View.GONE
    }

    private fun showGoogleHealthConnectionDialogIfNeed() {
        // The dialog needs API 28 or higher and a true "isFirstOpenScreen" argument; missing
        // arguments or a missing key count as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            arguments?.getBoolean("isFirstOpenScreen", false) ?: false
        ) {
            val dialogFragment =
                GoogleHealthConnectionDialogFragment.newInstance(clientMainFragment = this)

            dialogFragment.show(
                requireActivity().supportFragmentManager,
                "google_health_connection_dialog_fragment",
            )
        }
    }

    private fun setupObserver() {
        lifecycleScope.launch {
            // Only true values show the snackbar. The collector is tied to the fragment's
            // lifecycle scope, not to its view.
            viewModel.healthDataSyncLiveData.collectLatest {
                if (it) {
                    showSnackBar(R.string.heatlth_data_sync_msg, "") {}
                }
            }
        }
    }

    override fun onNewUpdateAvailableDialogContinueClick() {
        // Unlike the onCreate path, this shows the dialog without checking the API level or the
        // first-open flag.
        GoogleHealthConnectionDialogFragment.newInstance(clientMainFragment = this).show(requireActivity().supportFragmentManager, "google_health_connection_dialog_fragment")
    }

    override fun onGoogleHealthConnectionDialogFinishClick() {
    }

    companion object {
        var instance: ClientMainFragment? = null
    }

    /**
     * The callback runs once for every value the use case's flow emits, so it may run several
     * times or not at all.
     */
    fun updateProfile(successCallBack: () -> Unit) {
        lifecycleScope.launch {
            fetchAndUpdateUserProfileUseCase.invoke()
                .collect {
                    successCallBack()
                }
        }
    }
}

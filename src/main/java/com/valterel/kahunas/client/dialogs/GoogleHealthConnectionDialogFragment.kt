/*
 * A dialog that inflates whichever layout newInstance was given and wires only the buttons that
 * layout has: btn_connect starts the Health Connect permission request, and btn_finish tells the
 * finish listener and closes. The request goes through an activity result launcher registered when
 * the fragment is built. When every permission in DataManager's list comes back granted, the
 * connected flag is saved and the success callback runs. If Health Connect is not available, the
 * dialog closes and shows the no-device layout in its place.
 */
package com.valterel.kahunas.client.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import com.valterel.kahunas.R
import com.valterel.kahunas.client.ClientMainFragment
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.wearables.WearableConstants

/**
 * Shows one Health Connect layout: by default the offer to connect, whose Connect button asks
 * Health Connect for the app's permissions; other layouts (no device, fields to sync) only inform.
 */
class GoogleHealthConnectionDialogFragment : DialogFragment() {
    @LayoutRes
    private var layoutRes: Int = R.layout.dialog_google_health_connection_layout
    private var finishClick: GoogleHealthConnectionDialogFinishClick? = null
    private var successCallback: GoogleHealthConnectionSuccessCallback? = null

    /**
     * Registered as a property initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private val permissionsRequest =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            if (granted.containsAll(DataManager.googleHealthConnectPermissions)) {
                DataManager.shared.saveBoolean(WearableConstants.IS_HEALTH_CONNECT_CONNECTED, true)
                successCallback?.onConnectionSuccess()
            }
            // The dialog closes whether or not the permissions were granted; allowing state loss
            // lets it close even when the result arrives after state was saved.
            dismissAllowingStateLoss()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutRes, container, false)
        // A layout without one of the buttons just skips its listener, so informational layouts
        // only show their content.
        view.findViewById<View?>(R.id.btn_connect)?.setOnClickListener { connect() }
        view.findViewById<View?>(R.id.btn_finish)?.setOnClickListener {
            finishClick?.onGoogleHealthConnectionDialogFinishClick()
            dismiss()
        }
        return view
    }

    private fun connect() {
        // Any status other than SDK_AVAILABLE, such as an unavailable SDK or a provider needing an
        // update, shows the no-device layout.
        if (HealthConnectClient.getSdkStatus(requireContext()) == HealthConnectClient.SDK_AVAILABLE) {
            permissionsRequest.launch(DataManager.googleHealthConnectPermissions)
        } else {
            dismiss()
            // The replacement is built with a layout only, so closing it tells no listener.
            newInstance(R.layout.dialog_google_health_no_device_found_layout)
                .show(parentFragmentManager, "google_health_connection_dialog_fragment")
        }
    }

    companion object {
        /** clientMainFragment: the home screen, told like googleHealthConnectionDialogFinishClick. */
        fun newInstance(
            @LayoutRes layoutRes: Int = R.layout.dialog_google_health_connection_layout,
            clientMainFragment: ClientMainFragment? = null,
            googleHealthConnectionDialogFinishClick: GoogleHealthConnectionDialogFinishClick? = null,
            googleHealthConnectionSuccessCallback: GoogleHealthConnectionSuccessCallback? = null,
        ) = GoogleHealthConnectionDialogFragment().apply {
            this.layoutRes = layoutRes
            // An explicit finish listener takes priority; otherwise the home fragment is used,
            // which can only be assigned here because ClientMainFragment implements the finish
            // interface.
            finishClick = googleHealthConnectionDialogFinishClick ?: clientMainFragment
            successCallback = googleHealthConnectionSuccessCallback
        }
    }
}

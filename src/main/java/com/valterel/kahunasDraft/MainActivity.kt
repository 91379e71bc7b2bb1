package com.valterel.kahunasDraft

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.base.AppState
import com.valterel.kahunas.base.KahunasProgressDialog
import com.valterel.kahunas.base.common.livedata.ConnectionLiveData
import com.valterel.kahunas.inAppUpdate.GoogleInAppUpdate
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.KIOSceneDelegate
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.template.AESUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * progress dialog shown while an update is downloading
     */
    private var progressDialog: KahunasProgressDialog = KahunasProgressDialog()

    /**
     * Google in-app update
     */
    private var inAppUpdate: GoogleInAppUpdate? = null

    /**
     * dialog showed when no internet connection available
     */
    private var noInternetAlertDialog: AlertDialog? = null

    /**
     * listen on connection state
     */
    private lateinit var connectionLiveData: ConnectionLiveData

    /**
     * set once startKahunas has run, so the app is started only once
     */
    private var isKahunasStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // This is set before any dialog or update setup, so it is already true by the time the
        // update callbacks run.
        AppState.isInitialized = true

        // create build dialog when no internet connection available
        initNoInternetConnectionDialog()

        // create instance of GoogleInAppUpdate
        initGoogleInAppUpdate()

        // observe connectivity changes
        initConnectionObserver()
    }

    override fun onDestroy() {
        super.onDestroy()

        // detach flexible update listener
        inAppUpdate?.destroyInstallStateListener()
    }

    /**
     * Initialize network state observer
     */
    private fun initConnectionObserver() {

        connectionLiveData = ConnectionLiveData(this)
        connectionLiveData.observe(this) { isConnected ->
            if (!isConnected) {
                // show no coonection dialog
                noInternetAlertDialog?.show()
            } else {
                // Every return to a connected state runs the update check again; startKahunas
                // starts the app only once.
                if (noInternetAlertDialog?.isShowing == true) {
                    // connection retrieved, dismiss noInternetAlertDialog
                    noInternetAlertDialog?.dismiss()
                }

                // check for available updates
                checkForUpdates()
            }
        }
    }

    /**
     * Initialize no internet connection dialoog
     */
    private fun initNoInternetConnectionDialog() {

        noInternetAlertDialog =
            AlertDialog.Builder(this).setTitle(getString(com.valterel.kahunas.R.string.no_internet_connection))
                .setMessage(getString(com.valterel.kahunas.R.string.no_internet_connection_details))
                .setCancelable(false).setPositiveButton(getString(com.valterel.kahunas.R.string.action_retry), null)
                .setNegativeButton(
                    getString(com.valterel.kahunas.R.string.action_cancel)
                ) { dialog, _ ->
                    dialog.dismiss()
                    // Cancel closes the activity, because the dialog is non-cancelable and there
                    // is no other way out while offline.
                    finish()
                }.create()

        noInternetAlertDialog?.setOnShowListener {
            noInternetAlertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                // The positive button's click listener is replaced after the dialog is shown, so
                // Retry dismisses the dialog only while connected instead of closing it on every
                // tap.
                if (connectionLiveData.value == true) {
                    noInternetAlertDialog?.dismiss() // dismiss only when there is a connection
                    // check for available updates
                    checkForUpdates()
                }
            }
        }
    }

    /**
     * Initialize GoogleInAppUpdate instance
     * Add in-app update callbacks
     */
    private fun initGoogleInAppUpdate() {
        inAppUpdate = GoogleInAppUpdate(this)

        /**
         * Flexiblie update result launcher listener
         */
        val flexibleActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult ->
                if (result.resultCode == RESULT_CANCELED) {
                    // user said no, remind later
                    DataManager.shared.saveFlexibleUpdateCancelTimeStamp()

                    // start kahunas anyway
                    startKahunas()
                } else if (result.resultCode != RESULT_OK) {
                    // the update flow failed, start kahunas anyway
                    startKahunas()
                }
            }

        /**
         * ImmediateUpdate result launcher listener
         */
        val immediateActivityLauncher =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult ->
                if (result.resultCode == RESULT_CANCELED) {
                    // user denies update, check for connection
                    if (connectionLiveData.value == true) {
                        // After an immediate update is refused the check repeats, so the update is
                        // offered again until it is accepted or the connection drops.
                        checkForUpdates()
                    }
                }
            }


        inAppUpdate?.setCallbacks(checkForUpdateCallback = {
            // check again for available updates
            checkForUpdates()
        }, updateReadyCallback = {
            // dismis progrss dialog
            try {
                // The state-loss variant is used because the download can finish after state has
                // been saved; a dismiss that still fails is only logged.
                progressDialog.dismissAllowingStateLoss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // prompt user to restart to restart application
            inAppUpdate?.completeUpdate()

        }, progressCallback = {
            // show progress dialog
            progressDialog.isCancelable = false
            if (!progressDialog.isAdded && !progressDialog.isVisible) {
                // The isAdded check stops repeated progress callbacks from showing the same
                // fragment twice under the "progress" tag.
                progressDialog.show(supportFragmentManager, "progress")
                progressDialog.setMessage(getString(com.valterel.kahunas.R.string.please_wait))
            }
        }, immediateLauncher = immediateActivityLauncher, flexibleLauncher = flexibleActivityResultLauncher
        )

        // check if we have no instance of in app update
        if (inAppUpdate == null) {
            // present kahunas since no update is available
            startKahunas()
        }
    }

    /**
     * Check for new updates
     * If no new available updates, then proceed to launch kahunas
     */
    private fun checkForUpdates() {

        // A null result from the safe call means there is no in-app update instance, so the elvis
        // branch launches the app straight away.
        inAppUpdate?.checkForUpdates({ inAppUpdateInfo ->

            if (inAppUpdateInfo.isUpdateAvailable && inAppUpdateInfo.isImmediateUpdateAllowed) {
                // create and launch immediate update
                inAppUpdate?.startImmediateUpdate()
            } else if (inAppUpdateInfo.isUpdateAvailable && inAppUpdateInfo.isFlexibleUpdateAllowed) {
                // start flexible update
                inAppUpdate?.startFlexibleUpdate()
            } else {
                // no update to apply, present kahunas
                if (connectionLiveData.value == true) {
                    startKahunas()
                } else {
                    // show no connection dialog
                    noInternetAlertDialog?.show()
                }
            }

        }, {
            // error on checking for update exist,
            // then error handler provided with exception
            it.printStackTrace()
            // start kahunas anyway
            startKahunas()


        }, DataManager.shared.shouldRemindUserAboutFlexibleUpdate()) ?: startKahunas()
    }

    private fun startKahunas() {
        if (isKahunasStarted) return
        isKahunasStarted = true

        val coachId = getString(R.string.coach_id)

        try {
            // An empty server_key leaves ApiClient.serverKey unchanged; a decryption failure is
            // only logged, so launch continues either way.
            val serverKey = getString(R.string.server_key)
            if (serverKey.isNotEmpty()) {
                val decryptedKey = AESUtils.decrypt(serverKey)
                ApiClient.serverKey = decryptedKey

            }

        } catch (e: Exception) {
            e.printStackTrace()

        }

        try {
            // Decoding and cropping the launcher foreground runs off the main thread, so
            // dashBoardAppIcon may still be unset when the rest of this method and
            // getConfiguration run.
            CoroutineScope(Dispatchers.IO).launch {

                val drawable = resources.getDrawable(R.mipmap.ic_launcher_foreground)
                val croppedBitmap = cropPaddingFromDrawable(drawable)
                KIOThemeManager.shared.dashBoardAppIcon = croppedBitmap
            }

            val darkLogo = "main_dark_logo"

            // The dark logo is looked up by name, so a build that has no main_dark_logo resource
            // gets id 0 and keeps the default logo.
            val drawableId = this.resources.getIdentifier(darkLogo, "drawable", this.packageName)

            if (drawableId != 0) {
                // Get the drawable inside the resource identifier

                val customLogoBitmap: Bitmap? =
                    BitmapFactory.decodeResource(this.resources, drawableId)
                if (customLogoBitmap != null) {
                    KIOThemeManager.shared.darkLogoImage = customLogoBitmap
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        DataManager.shared.saveString(coachId, "k_coachid")

        // The stored value is the raw server_key string read from resources, not the decrypted key
        // handed to ApiClient.
        val serverKeyStr = getString(R.string.server_key)
        DataManager.shared.saveString(serverKeyStr, "k_server_key")

        // The current activity is handed to KIOSceneDelegate only from inside the configuration
        // callback, after the configuration has been loaded.
        KIOThemeManager.shared.getConfiguration(coachId, applicationContext) {
            KIOSceneDelegate.shared.setCurrentActivityFrom(this)
        }

        //defaultTheme
        val defaultTheme = "default_theme"

        // default_theme and owners_id are optional resources; an identifier of 0 means the build
        // does not define them, and the existing values are kept.
        val resourceIndex = getResources().getIdentifier(defaultTheme, "string", packageName)
        if (resourceIndex != 0) {
            KIOThemeManager.shared.defaultTheme = getString(resourceIndex)
        }

        //ownersId
        try {
            val ownersId = "owners_id"
            val ownersIdIndex = getResources().getIdentifier(ownersId, "string", packageName)
            if (ownersIdIndex != 0) {
                KIOThemeManager.shared.ownersId = getString(ownersIdIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    fun cropPaddingFromDrawable(drawable: Drawable): Bitmap {
        // Convert the drawable to a bitmap
        val bitmap = drawableToBitmap(drawable)

        // Find the bounding box of the non-transparent content
        val width = bitmap.width
        val height = bitmap.height

        // Bounds start inverted (left at width, right at 0) so the first opaque pixel sets all
        // four; if none is found they stay inverted and the original bitmap is returned.
        var left = width
        var top = height
        var right = 0
        var bottom = 0

        // Scans every pixel with getPixel, so cost grows with width times height; only fully
        // transparent pixels count as padding, and a faint semi-transparent halo stays inside the
        // crop.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                if (pixel != Color.TRANSPARENT) {
                    if (x < left) left = x
                    if (y < top) top = y
                    if (x > right) right = x
                    if (y > bottom) bottom = y
                }
            }
        }

        // Ensure valid bounds
        if (right >= left && bottom >= top) {
            // Crop the bitmap to the bounding box
            val croppedBitmap =
                Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1)
            // Bounds are inclusive, hence the +1: opaque pixels spanning x 10..89 give a width of
            // 89 - 10 + 1 = 80.
            return croppedBitmap
        }

        // If no valid bounds are found, return the original bitmap
        return bitmap
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        if (drawable is AdaptiveIconDrawable) {
            // An adaptive icon has no backing bitmap, so its layers are drawn onto an ARGB_8888
            // canvas at intrinsic size; ARGB_8888 keeps the alpha channel that the crop relies on.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } else {
            // createBitmap throws for a width or height of zero or less, so a drawable without an
            // intrinsic size fails here.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }

}

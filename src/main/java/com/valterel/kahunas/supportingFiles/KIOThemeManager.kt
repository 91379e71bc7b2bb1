package com.valterel.kahunas.supportingFiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import com.google.gson.Gson
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.base.FeatureFlaggingCallback
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse

/**
 * The coach's branding that the app takes its look from: title, accent colour, logos and terms
 * link (filled from the coach's configuration), and the light or dark theme the user chose.
 */
class KIOThemeManager {
    companion object {
        val shared: KIOThemeManager by lazy { KIOThemeManager() }
    }

    /** The app's name as the coach brands it, shown as the title of alerts. */
    var appTitle: String? = null

    /** The accent colour as "#RRGGBB" or "#AARRGGBB". */
    var mainColor: String? = null

    var termsLink: String? = null

    /** The launcher icon with its transparent padding cropped off. */
    var dashBoardAppIcon: Bitmap? = null

    var darkLogoImage: Bitmap? = null

    /** The theme ("System", "Light" or "Dark") used until the user picks one. */
    var defaultTheme: String? = null

    var ownersId: String? = null

    /** The alpha (0-255) of the accent's light shade, behind accent-coloured text and icons. */
    val alphaValue: Int = 0x33

    /** The accent colour, or null when there is none (or it is no colour). */
    fun accentColor(): Int? = mainColor?.let {
        try {
            // E.g. "#FF5722". Text that isn't a colour gives null instead of throwing.
            Color.parseColor(it)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** The accent colour at [alphaValue]: the light shade of the accent used as a background. */
    fun accentShade(): Int = ColorUtils.setAlphaComponent(accentColor() ?: Color.TRANSPARENT, alphaValue)

    /** Applies the theme saved under "kAppTheme", or the default one; "System" follows the device. */
    fun setAppTheme() {
        // A saved choice wins over the coach's default. Null or any other text follows the device.
        val theme = DataManager.shared.getSavedString("kAppTheme") ?: defaultTheme
        // AppCompat recreates running activities whose night mode changes.
        AppCompatDelegate.setDefaultNightMode(
            when {
                theme.equals("Light", true) -> AppCompatDelegate.MODE_NIGHT_NO
                theme.equals("Dark", true) -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /**
     * Loads the coach's app configuration (title, accent colour, terms link) and then the feature
     * flags, applies the theme and calls [completion]. A failed call keeps the current values.
     */
    fun getConfiguration(coachId: String, context: Context, completion: () -> Unit) {
        ApiClient.getConfiguration(coachId, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // A response without data leaves configuration null.
                val configuration = response?.data?.let { Gson().fromJson(it, KIOConfiguration::class.java) }
                // The title is always set, falling back to the app's own name.
                appTitle = configuration?.app_title ?: context.getString(R.string.app_name)
                // A missing colour or link keeps the previous value.
                configuration?.main_color?.let { mainColor = it }
                configuration?.terms_link?.let { termsLink = it }
                // Flags load whatever the outcome, so completion always runs.
                getFeatureFlags(completion)
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                // An earlier title is kept; only the first load falls back to the app's name.
                if (appTitle == null) appTitle = context.getString(R.string.app_name)
                getFeatureFlags(completion)
            }
        })
    }

    private fun getFeatureFlags(completion: () -> Unit) {
        val featureFlagging = FeatureFlaggingCallback()
        ApiClient.getFeatureFlags(object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                featureFlagging.onResponse(response)
                // The theme is applied before completion in both branches, so the caller finds it
                // in place.
                setAppTheme()
                completion()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                featureFlagging.onFailure(code, message, response)
                setAppTheme()
                completion()
            }
        })
    }

    /** The coach's app configuration as the server sends it. */
    private class KIOConfiguration(val app_title: String?, val main_color: String?, val terms_link: String?)
}

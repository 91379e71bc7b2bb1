package com.valterel.kahunas.supportingFiles

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.valterel.kahunas.R
import com.valterel.kahunas.extensions.getActivityFromContext
import java.math.RoundingMode

/**
 * Shared helpers for screens: activity and navigation lookup, alerts, keyboard, documents, logging
 * and number formatting. Most come in the extension form and in the plain form that takes the
 * receiver as its first argument, since the app calls both.
 */
object Extensions {

    private const val TAG = "Extensions"
    /**
     * 10,000 characters log as three entries: 4,000, 4,000 and 2,000.
     */
    private const val LOG_CHUNK = 4000

    /** Gson that reads untyped JSON numbers as Long when whole and Double otherwise. */
    val gsonWithNumberPolicy: Gson =
        GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    // Activity and navigation

    /** The AppCompatActivity this context belongs to, unwrapping context wrappers; null if none. */
    @JvmName("activityOf")
    fun Context.getActivity(): AppCompatActivity? = getActivityFromContext() as? AppCompatActivity

    /**
     * The extension above is renamed on the JVM because it, this function and the property below
     * would all compile to getActivity(Context).
     */
    fun getActivity(context: Context): AppCompatActivity? = context.getActivity()

    val Context.activity: AppCompatActivity?
        @JvmName("activityProperty") get() = getActivity()

    /** The NavController of the activity's nav host (R.id.nav_host_fragment unless another is given). */
    fun Activity.topNavController(@IdRes navHostId: Int = R.id.nav_host_fragment): NavController {
        // Asks the nav host fragment first, since findNavController(id) fails while the host's
        // view isn't created yet, e.g. in onCreate.
        val host = (this as? FragmentActivity)?.supportFragmentManager
            ?.findFragmentById(navHostId) as? NavHostFragment
        return host?.navController ?: findNavController(navHostId)
    }

    /** As [topNavController], or null when the activity has no nav host. */
    fun topNavController(activity: Activity): NavController? = try {
        // findNavController throws one of these when the id has no view or the view has no
        // NavController.
        activity.topNavController()
    } catch (e: IllegalStateException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Navigates to a destination or action; an id the current destination can't reach (a second
     * tap while the first navigation runs) is logged and ignored.
     */
    fun NavController.navigateTo(@IdRes navId: Int, args: Bundle? = null) {
        try {
            navigate(navId, args)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "navigateTo: ${e.message}")
        }
    }

    // Alerts. The buttons are positive (first), neutral (second) and negative (third); without
    // any button text the alert gets an OK button.

    private fun Activity.alert(
        title: String?, message: CharSequence?,
        positive: String?, positiveClick: DialogInterface.OnClickListener?,
        negative: String?, negativeClick: DialogInterface.OnClickListener?,
        neutral: String? = null, neutralClick: DialogInterface.OnClickListener? = null,
        onDismiss: (() -> Unit)? = null,
    ) {
        // A dialog can't be shown on a finishing or destroyed activity, so the alert is dropped.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this).setTitle(title).setMessage(message)
        if (positive == null && negative == null && neutral == null) {
            builder.setPositiveButton(R.string.ok_title, null)
        }
        positive?.let { builder.setPositiveButton(it, positiveClick) }
        negative?.let { builder.setNegativeButton(it, negativeClick) }
        neutral?.let { builder.setNeutralButton(it, neutralClick) }
        // Runs on every close: a button, back or a tap outside.
        onDismiss?.let { callback -> builder.setOnDismissListener { callback() } }
        builder.show()
    }

    fun Activity.showAlert(
        title: String?,
        msg: String? = null,
        firstBtnText: String? = null,
        firstBtnClick: DialogInterface.OnClickListener? = null,
        secondBtnText: String? = null,
        secondBtnClick: DialogInterface.OnClickListener? = null,
        thirdBtnText: String? = null,
        thirdBtnClick: DialogInterface.OnClickListener? = null,
    ) = alert(title, msg, firstBtnText, firstBtnClick, thirdBtnText, thirdBtnClick, secondBtnText, secondBtnClick)

    /** A message-only alert with an OK button. */
    fun Activity.showAlert(message: String) = alert(null, message, null, null, null, null)

    /** One button whose click may be given as a trailing lambda. */
    fun Activity.showAlert(title: String?, msg: String?, btnText: String?, click: DialogInterface.OnClickListener) =
        alert(title, msg, btnText, click, null, null)

    /**
     * Renamed on the JVM: as a static it takes (Activity, String, String, String, listener,
     * String, listener), the same as showAlert(activity, ...) below.
     */
    @JvmName("showAlertOkNegative")
    fun Activity.showAlert(
        title: String?, message: String?, okTitle: String?, okListener: DialogInterface.OnClickListener?,
        negativeBtnTxt: String?, doNegative: DialogInterface.OnClickListener?,
    ) = alert(title, message, okTitle, okListener, negativeBtnTxt, doNegative)

    /**
     * The negative button comes before the positive one in the parameters, unlike the other forms.
     */
    fun Activity.showAlert(
        title: String?,
        negativeButtonTitle: String?, negativeButtonClick: DialogInterface.OnClickListener?,
        positiveButtonTitle: String?, positiveButtonClick: DialogInterface.OnClickListener?,
    ) = alert(title, null, positiveButtonTitle, positiveButtonClick, negativeButtonTitle, negativeButtonClick)

    fun showAlert(
        activity: Activity, title: String? = null, message: String?,
        positiveButtonText: String?, positiveButtonListener: DialogInterface.OnClickListener?,
        negativeButtonText: String?, negativeButtonListener: DialogInterface.OnClickListener?,
    ) = activity.alert(title, message, positiveButtonText, positiveButtonListener, negativeButtonText, negativeButtonListener)

    /**
     * Takes Kotlin lambdas; each is wrapped as an OnClickListener, and null stays null.
     */
    fun showAlert(
        activity: Activity, title: String?, message: String?,
        positiveButtonTitle: String?, positiveListener: ((DialogInterface, Int) -> Unit)?,
        negativeButtonTitle: String?, negativeListener: ((DialogInterface, Int) -> Unit)?,
    ) = activity.alert(title, message, positiveButtonTitle, positiveListener?.let { DialogInterface.OnClickListener(it) },
        negativeButtonTitle, negativeListener?.let { DialogInterface.OnClickListener(it) })

    /**
     * Renamed on the JVM: its parameters match the three-button Activity.showAlert once that
     * receiver becomes the first argument.
     */
    @JvmName("showAlertOkCancelNeutral")
    fun showAlert(
        activity: Activity, title: String?, message: String?,
        okTitle: String?, okListener: DialogInterface.OnClickListener?,
        cancelTitle: String?, cancelListener: DialogInterface.OnClickListener?,
        neutralTitle: String?, neutralListener: DialogInterface.OnClickListener?,
    ) = activity.alert(title, message, okTitle, okListener, cancelTitle, cancelListener, neutralTitle, neutralListener)

    /** The message of a failed request with an OK button; onDismiss runs when the alert closes. */
    fun Activity.showFailureMessage(message: String?, onDismiss: (() -> Unit)? = null) =
        alert(null, message, getString(R.string.ok_title), null, null, null, onDismiss = onDismiss)

    fun showFailureMessage(activity: Activity, message: String?) = activity.showFailureMessage(message)

    /** An alert whose message is HTML. */
    fun Activity.showInfoMessage(title: String?, message: String) =
        alert(title, HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY), getString(R.string.ok_title), null, null, null)

    // Keyboard, documents, views, packages

    @JvmName("closeSoftKeyboardOf")
    fun Activity.closeSoftKeyboard(view: View?) {
        // Without a view, the focused one is used. With neither attached to a window, nothing
        // happens.
        val token = (view ?: currentFocus)?.windowToken ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(token, 0)
    }

    /**
     * This and the other plain forms share their JVM signature with the extension above, which is
     * therefore renamed with "Of".
     */
    fun closeSoftKeyboard(activity: Activity, view: View?) = activity.closeSoftKeyboard(view)

    /** Opens a document's URL in an app that can show it, with the title on the chooser. */
    @JvmName("openDocOf")
    fun Activity.openDoc(docUrl: String, screenTitle: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(docUrl))
        try {
            // Through a chooser the user picks the app each time. If nothing can be started, the
            // failure alert says so.
            startActivity(Intent.createChooser(intent, screenTitle))
        } catch (e: ActivityNotFoundException) {
            showFailureMessage(getString(R.string.no_app_to_open_document))
        }
    }

    fun openDoc(activity: Activity, url: String, title: String) = activity.openDoc(url, title)

    /** Tints the background drawable of drawableOwner with color and sets it as view's background. */
    fun changeDrawableBackgroundColor(view: View, drawableOwner: View, color: Int) {
        // Mutated so the tint stays off other views sharing the drawable. Without a background,
        // view is left as it is.
        val background = drawableOwner.background?.mutate() ?: return
        DrawableCompat.setTint(background, color)
        view.background = background
    }

    fun showStrikeThrough(textView: TextView, showStrike: Boolean) {
        // Only the strike-through bit changes; other paint flags such as anti-aliasing stay.
        textView.paintFlags = if (showStrike) {
            textView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            textView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
    }

    fun isPackageInstalled(packageManager: PackageManager, packageName: String): Boolean = try {
        // Throws NameNotFoundException for a package that is absent or not visible to this app.
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    // Logging

    /** Logs content in pieces, since logcat cuts long lines. */
    fun logLargeString(tag: String, content: String) {
        content.chunked(LOG_CHUNK).forEach { Log.d(tag, it) }
    }

    /**
     * Renamed like the others: as a static it would be logLargeString(String, String), the same as
     * the function above.
     */
    @JvmName("logLargeStringOf")
    fun String.logLargeString(content: String) = logLargeString(this, content)

    // Numbers and times

    /** Milliseconds to whole minutes; more than 30 remaining seconds round up. */
    fun getRoundedMins(millis: Long): Long {
        // E.g. 90,500 ms is 90 s, which is 1 min 30 s and gives 1; 91 s gives 2. Leftover
        // milliseconds are dropped.
        val seconds = millis / 1000L
        return seconds / 60L + if (seconds % 60L > 30L) 1L else 0L
    }

    /** Minutes as [hours, minutes, label], e.g. 90 gives ["1", "30", "1 h 30 m"], 0 gives ["0", "0", "0 m"]. */
    @JvmName("hoursAndMinsOf")
    fun Long.getHoursAndMins(minutes: Long): List<String> {
        // E.g. 125 gives 2 and 5, labelled "2 h 5 m"; 120 gives "2 h".
        val hours = minutes / 60
        val mins = minutes % 60
        val label = when {
            hours == 0L -> "$mins m"
            mins == 0L -> "$hours h"
            else -> "$hours h $mins m"
        }
        return listOf(hours.toString(), mins.toString(), label)
    }

    fun getHoursAndMins(value: Long, minutes: Long): List<String> = value.getHoursAndMins(minutes)

    /** The number with a leading zero below 10, e.g. 5 gives "05", 12 gives "12". */
    @JvmName("addZeroBeforeNumberOf")
    fun Int.addZeroBeforeNumber(number: Int): String = if (number in 0..9) "0$number" else number.toString()

    /**
     * As in the extension, negatives get no zero: -5 gives "-5".
     */
    fun addZeroBeforeNumber(value: Int, number: Int): String = value.addZeroBeforeNumber(number)

    /** NaN and infinite values (an average over nothing) become 0.0. */
    fun Double.checkForNAN(): Double = if (isNaN() || isInfinite()) 0.0 else this

    /** At most one decimal place, without trailing zeros: 12.0 gives "12", 2.25 gives "2.3". */
    fun Float.toShortString(): String = toPlainString(1)

    /** At most two decimal places, without trailing zeros: 2.675 gives "2.68", 3.10 gives "3.1". */
    fun Float.toShortStringTwoPlaces(): String = toPlainString(2)

    private fun Float.toPlainString(places: Int): String {
        // toBigDecimal throws on NaN and infinity, so those print as "0".
        if (isNaN() || isInfinite()) return "0"
        // The BigDecimal is built from the float's shortest decimal text, so 2.675f rounds as
        // 2.675 to "2.68". stripTrailingZeros turns 100 into 1E+2, which toPlainString prints as
        // "100".
        return toBigDecimal().setScale(places, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
}

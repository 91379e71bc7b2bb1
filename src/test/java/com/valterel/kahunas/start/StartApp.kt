package com.valterel.kahunas.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import com.valterel.kahunas.BuildConfig
import com.valterel.kahunas.KahunasApplication
import com.valterel.kahunas.R
import com.valterel.kahunas.stubs.server.StandInApiServer
import com.valterel.kahunas.testing.setOnline
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, not a test: surefire runs it only when named (`-Dtest=StartApp`, see README).
 * Starts the stand-in API server on loopback with stubs/server/seed.json; Robolectric creates the
 * manifest's Application (KahunasApplication), then the launcher activity is launched as Android
 * launches it, and every activity the app starts after it. The main looper runs until the app has
 * been quiet (no server call in flight, no activity started) for two seconds; then the screen shown
 * is printed: activity, fragments, dialog and visible texts (a password as dots). With
 * -Dstart.username and -Dstart.password they are typed into the sign-in screen and Sign in is
 * tapped, as a user would. Koin is stopped at the end, so other tests may run after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = KahunasApplication::class)
class StartApp {

    /**
     * Read on each use, so it is the Application Robolectric created for this run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // The server is started before the try, so the finally only runs once it is up. The
        // finally stops it and Koin even when the run throws, so later tests start clean.
        val server = StandInApiServer().start()
        try {
            server.loadSeed(File("stubs/server/seed.json"))
            // On a device the manifest's androidx.startup provider does this; Robolectric runs no providers.
            WorkManager.initialize(app, Configuration.Builder().build())
            setOnline(app, true)
            println("Kahunas start: stand-in server on ${BuildConfig.BASE_URL}, seed stubs/server/seed.json")
            run(server)
        } finally {
            server.stop()
            stopKoin()
        }
    }

    private fun run(server: StandInApiServer) {
        val username = System.getProperty("start.username")
        val password = System.getProperty("start.password")
        // With no start.username the sign-in step counts as done and is never attempted.
        var signInTyped = username == null
        // A null here means the launcher activity is not in this build; launch has already said
        // so, and nothing is printed.
        var current = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) ?: return
        var requests = 0
        var quietSince = System.currentTimeMillis()
        // Hard cap of 60 s, for an app that never goes quiet, for example one that keeps polling.
        val deadline = quietSince + 60_000
        // Stops after 2 000 ms with no request, no call in flight, no new activity and no typing,
        // or at the deadline.
        while (System.currentTimeMillis() - quietSince < 2_000 && System.currentTimeMillis() < deadline) {
            // Real time passes so OkHttp threads can progress, while the paused main looper is
            // advanced by the same 20 ms.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // OkHttp names the thread of a call in flight after its URL.
            if (Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }) quietSince = System.currentTimeMillis()
            // Only requests made since the last pass are printed; any new one restarts the quiet
            // period.
            if (server.requests.size != requests) {
                server.requests.drop(requests).forEach { println("  server: ${it.method} ${it.path}") }
                requests = server.requests.size
                quietSince = System.currentTimeMillis()
            }
            // Starts made from the activity are recorded on its shadow; starts made from the
            // application context are recorded on the application shadow.
            val next = shadowOf(current.get()).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            if (next != null && next.component == null) {
                // e.g. a runtime permission request: on a device the system answers it; here nothing does
                println("  system request: ${next.action}")
            } else if (next != null) {
                // An activity that did not finish is left created, as one below on the back stack
                // would be.
                if (current.get().isFinishing) current.pause().stop().destroy()
                current = launch(next) ?: return
                quietSince = System.currentTimeMillis()
            }
            // Waits until a screen with the sign-in button appears, and types only once.
            if (!signInTyped && current.get().findViewById<View>(R.id.signInButton) != null) {
                signInTyped = true
                println("  typing ${username} into the sign-in screen and tapping Sign in")
                current.get().findViewById<EditText>(R.id.usernameEditText).setText(username)
                // A missing start.password is typed as an empty field.
                current.get().findViewById<EditText>(R.id.passwordEditText).setText(password ?: "")
                current.get().findViewById<View>(R.id.signInButton).performClick()
                quietSince = System.currentTimeMillis()
            }
        }
        // Prints the last launched activity, even when the deadline ended the loop.
        print(current.get())
    }

    /** Launches the activity the intent names, as Android does; null when it is not in this build. */
    private fun launch(intent: Intent): ActivityController<out Activity>? {
        // Intents without a component never reach here; the loop reports them as system requests.
        val name = intent.component!!.className
        println("  start activity: $name")
        val type = try {
            Class.forName(name).asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            println("Activity: $name is not in this build yet; the start stops here.")
            return null
        }
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun print(activity: Activity) {
        println("Activity: ${activity.javaClass.name}")
        // Only visible fragments, each followed by its visible children.
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().flatMap { visible(it) }
        println("Fragments: ${fragments.joinToString { it.javaClass.simpleName }.ifEmpty { "none" }}")
        println("Texts: ${texts(activity.window.decorView).joinToString(" | ")}")
        // Only the latest dialog, and only if it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog: ${texts(dialog.window!!.decorView).joinToString(" | ")}")
        }
    }

    /**
     * A hidden fragment's children are not searched.
     */
    private fun visible(fragment: Fragment): List<Fragment> =
        if (!fragment.isVisible) emptyList() else listOf(fragment) + fragment.childFragmentManager.fragments.flatMap { visible(it) }

    /** The texts shown under the view, in layout order; an empty field shows its hint in brackets. */
    private fun texts(view: View): List<String> = when {
        // A view that is not shown hides its whole subtree.
        !view.isShown -> emptyList()
        // Checked before the password case, so an empty password field shows its hint rather than
        // zero dots.
        view is EditText && view.text.isEmpty() -> listOf("[${view.hint ?: ""}]")
        view is EditText && view.transformationMethod is PasswordTransformationMethod -> listOf("•".repeat(view.text.length))
        // Blank texts are dropped; buttons are TextViews, so their labels are listed.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

package com.valterel.kahunas.testing

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.MenuActivityBinding
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until condition holds (server answers come on other threads), at most 30 s;
 * each round lets the looper's clock go on by stepMs.
 */
fun until(stepMs: Long = 0, condition: () -> Boolean) {
    // The deadline is wall-clock time; the looper's clock only moves by stepMs each round.
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        // With stepMs 0, only tasks already due run; a positive step also lets delayed posts come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        // The looper is always idled once before the first check, even when the condition already
        // holds.
        if (condition()) return
        // Fails with IllegalStateException once 30 s have passed.
        check(System.currentTimeMillis() < deadline) { "not reached within 30 s" }
        // Gives other threads time to post their answers.
        Thread.sleep(5)
    }
}

/** The texts of every shown TextView under view, in layout order. */
fun texts(view: View?): List<String> = when {
    // An INVISIBLE or GONE view hides its whole subtree. Only view and its descendants are
    // checked, not the views above it.
    view == null || view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Hosts menu_navigation at the destination in the extra "start" with the other extras as its
 * arguments, as MenuActivity does for its menu options.
 */
class MenuHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Kahunas)
        super.onCreate(savedInstanceState)
        setContentView(MenuActivityBinding.inflate(layoutInflater).root)
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val graph = navController.navInflater.inflate(R.navigation.menu_navigation)
        // Without a "start" extra, the start destination is 0.
        graph.setStartDestination(intent.getIntExtra("start", 0))
        // All extras, "start" included, become the start destination's arguments.
        navController.setGraph(graph, intent.extras)
    }
}

/** The shown view under root whose text is text. */
fun withText(root: View?, text: String): View? = when {
    // Depth-first in child order; the first match wins, and hidden subtrees are skipped.
    root == null || root.visibility != View.VISIBLE -> null
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
    else -> null
}

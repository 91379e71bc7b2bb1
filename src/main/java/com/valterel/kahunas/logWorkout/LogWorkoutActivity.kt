/*
 * Hosts the workout-logging screens and chooses which one opens first from the extras of the
 * launching intent. On inflation it turns Gleap off, takes the NavController from the nav host
 * fragment, inflates the notification nav graph once and keeps it, then routes the launch intent.
 * A later intent is routed the same way unless it carries the workoutLogPendingIntent flag. Two
 * values of workoutNavigateTo reuse the kept graph with a different start destination. Anything
 * else loads the separate workout program graph. Gleap's activation method is updated again when
 * the activity is destroyed.
 */
package com.valterel.kahunas.logWorkout

import android.content.Intent
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.data.gleap.GleapHelper
import com.valterel.kahunas.databinding.LogworkoutActivityBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.google.gson.Gson

class LogWorkoutActivity : BaseActivity<LogworkoutActivityBinding>(LogworkoutActivityBinding::inflate)  {
    private lateinit var navController: NavController
    private var navGraph: NavGraph? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // When this flag is true the current back stack is left untouched instead of the graph
        // being reset.
        val isOpenedFromWorkoutLoggingNotification = intent.getBooleanExtra("workoutLogPendingIntent", false)

        if (!isOpenedFromWorkoutLoggingNotification) {
            setStartDestination(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        GleapHelper.updateGleapActivationMethod()
    }

    override fun onViewInflated() {
        GleapHelper.disableGleap()

        val navHostFragment: NavHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

        navController = navHostFragment.navController

        // Kept in a field so both log routes can change its start destination and apply it again;
        // routing needs navController set first, because it is lateinit and reading it earlier
        // throws.
        navGraph = navController.navInflater.inflate(R.navigation.client_notification_nav_graph)

        setStartDestination(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear() // Disable instance state restore
    }

    private fun setStartDestination(activityIntent: Intent) {
        // A missing extra gives null and falls into the else branch, so a plain launch opens the
        // workout program graph.
        when (activityIntent.getStringExtra("workoutNavigateTo")) {
            "navigateToLogWorkout" -> {
                // The nested bundle under argument_key becomes the start destination's arguments;
                // if it is absent, null is passed through to setGraph.
                val args = activityIntent.getBundleExtra("argument_key")
                navigateToLogWorkoutFragment(args)
            }
            "navigateToEditLogWorkout" -> {
                val args = activityIntent.getBundleExtra("argument_key")
                navigateToLoggedWorkoutFragment(args)
            }
            else -> {
                navigateToWorkoutProgram(activityIntent)
            }
        }
    }

    private fun navigateToWorkoutProgram(activityIntent: Intent) {
        val bundle = Bundle()
        bundle.putString("planuuid", activityIntent.getStringExtra("planuuid"))
        // The current user travels as a JSON String, which putSerializable accepts because String
        // is Serializable.
        val json = Gson().toJson(DataManager.shared.currentUser)
        bundle.putSerializable("user", json)
        navController.setGraph(R.navigation.client_workout_navigation, bundle)
    }

    private fun navigateToLogWorkoutFragment(argsBundle: Bundle?) {
        // A local copy allows the smart cast; if the graph was never inflated, this route does
        // nothing.
        val navGraph = navGraph
        if (navGraph != null) {
            navGraph.setStartDestination(R.id.logWorkoutFragmentNew)
            navController.setGraph(navGraph, argsBundle)
        }
    }

    private fun navigateToLoggedWorkoutFragment(argsBundle: Bundle?) {
        val navGraph = navGraph
        if (navGraph != null) {
            navGraph.setStartDestination(R.id.logedWorkoutFragment)
            navController.setGraph(navGraph, argsBundle)
        }
    }
}

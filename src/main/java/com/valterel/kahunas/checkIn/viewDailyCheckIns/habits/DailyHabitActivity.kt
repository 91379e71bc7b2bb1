/*
 * Opens the daily-habit screen by finding the navigation host, preparing its controller and
 * starting its graph with the current user passed as a JSON argument. onViewInflated runs the
 * setup, then calls the helper that sets the graph.
 */
package com.valterel.kahunas.checkIn.viewDailyCheckIns.habits

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.databinding.DailyHabitActivityBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.google.gson.Gson

class DailyHabitActivity : BaseActivity<DailyHabitActivityBinding>(DailyHabitActivityBinding::inflate) {

    private lateinit var navGraph: NavGraph
    private lateinit var navController: NavController
    override fun onViewInflated() {
        // init navController
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The controller must be assigned here, before navigateToViewDailyHabitFragment runs,
        // because that helper reads the lateinit field.
        navController = navHostFragment.navController
        // init navGraph
        val inflater = navController.navInflater
        navGraph = inflater.inflate(R.navigation.daily_habit_nav_graph)
        navigateToViewDailyHabitFragment()
    }

    private fun navigateToViewDailyHabitFragment() {
        // init starting fragment
        val args = Bundle().apply {
            // Gson serializes the shared current user under the key "user", so the start
            // destination can rebuild it. A null user is written as the string "null".
            putString("user", Gson().toJson(DataManager.shared.currentUser))
        }
        // Setting the graph with args gives them to the graph's start destination.
        navController.setGraph(R.navigation.daily_habit_nav_graph, args)
    }
}

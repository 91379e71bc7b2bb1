/*
 * Hosts the client's bottom-navigation shell: the bar is bound to the nav host's controller, and
 * each tab tap replaces the controller's whole graph, choosing its start destination and arguments
 * from the current user held by DataManager. A shared companion flow lets other code hide or show
 * the bar. On Android 13 and later, notification permission is requested at startup. When a coach
 * is viewing as a client, both the system back press and the dedicated return button go through
 * endViewAsClientMode, which either confirms discarding a workout in progress or goes straight
 * back to CoachActivity.
 */
package com.valterel.kahunas.lobby

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.base.AppState
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.coach.CoachActivity
import com.valterel.kahunas.databinding.ClientHomeActivityBinding
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.extensions.getActivityFromContext
import com.valterel.kahunas.extensions.isActivityInBackStack
import com.valterel.kahunas.logWorkout.LogWorkoutViewModel
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchServiceUtils
import com.valterel.kahunas.remoteMessages.openPushNotification
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.localNotificaitons.LocalNotificationsHelper
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutProviderNew
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutViewModelNew
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ClientHomeActivity : BaseActivity<ClientHomeActivityBinding>(ClientHomeActivityBinding::inflate) {
    lateinit var bottomNav: BottomNavigationView
    private lateinit var appBarConfiguration: AppBarConfiguration
    companion object {
        /**
         * Bar visibility switch held in the companion, so it is shared by every instance and keeps
         * its value between them: 0 shows the bar and any other value hides it, e.g. emitting 1
         * gives GONE and emitting 0 again gives VISIBLE.
         */
        val hideBottomSheet = MutableStateFlow(0)
    }
    // declare a navcontroller
    private lateinit var navController: NavController

    override fun onViewInflated() {

        // When AppState reports the app is not ready, a restart is requested; the setup below
        // still runs in this same call.
        if(!AppState.isAppReady){
            AppState.restartApp(this)
        }

        setupBottomNavigationBar()
        openPushNotification()
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward, and requestLauncher
        // is assigned only inside this branch, so askForNotificationPermissions must not run on
        // older versions or before this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            initNotificationPermissionLauncher()
            notificationPermission()
        }
        // View-as-client mode is detected by a non-empty UUID; both null and "" hide the return
        // button.
        val viewAsClientUuid = DataManager.shared.getViewAsClientUUID()
        if (viewAsClientUuid.isNullOrEmpty()) {
            binding.viewAsClientBackButton.visibility = View.GONE
        } else {
            binding.viewAsClientBackButton.visibility = View.VISIBLE
            binding.viewAsClientBackButton.setOnClickListener {
                endViewAsClientMode()
            }
        }


        handleBackButton()
    }

    /**
     * Clears the cached log-workout screen and ends view-as-client mode before leaving. If a
     * CoachActivity is already below in the back stack, finishing this one returns to it;
     * otherwise a new CoachActivity is started first and finishAffinity then closes the client
     * screens beneath it.
     */
    private fun switchToCoachAccount() {
        LogWorkoutViewModel.clearScreenCache()
        DataManager.shared.stopViewAsClient()

        if (isActivityInBackStack(CoachActivity::class.java)) {
            finish()
        }else{
             val startCoachScreen = Intent(this, CoachActivity::class.java)
            startActivity(startCoachScreen)
            this.getActivityFromContext()?.finishAffinity()
        }
    }

    lateinit var requestLauncher: ActivityResultLauncher<String>
    private fun initNotificationPermissionLauncher() {
        requestLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { _: Boolean ->
                // The result is not used
            }
    }

    /**
     * Asks only when the permission is not yet granted; the result callback ignores the answer.
     */
    private fun notificationPermission() {
        if (!isPermissionGranted()) {
            askForNotificationPermissions()
        }
    }

    fun askForNotificationPermissions() {
        requestLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun isPermissionGranted(): Boolean {
        // Check if permission is granted
        val permission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        )

        return permission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The cast fails if the layout has no NavHostFragment under nav_host_fragment.
     */
    private fun setupBottomNavigationBar() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        bottomNav = findViewById(R.id.bottom_nav)

        // StateFlow replays its current value, so a hide request made before this activity existed
        // is applied at once; collection lasts as long as the activity's lifecycle scope.
        lifecycleScope.launch {
            hideBottomSheet.collectLatest {
                val visible = if(it == 0) View.VISIBLE else View.GONE
                bottomNav.visibility = visible
            }
        }

        // Setup the bottom navigation view with navController
        bottomNav.setupWithNavController(navController)

        // Setup the ActionBar with navController and the top level destinations
        appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.client_home_navigation,
                R.id.client_workout_navigation,
                R.id.client_nutrition_navigation,
                R.id.client_calendar_navigation,
                R.id.client_more_navigation
            )
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }.build()

        // Setting this listener replaces the one installed by setupWithNavController, so tabs do
        // not navigate through NavigationUI. Each tab instead installs a freshly inflated graph,
        // which drops the previous tab's back stack. Returning true marks the item selected; false
        // leaves the selection as it was.
        bottomNav.setOnItemSelectedListener(){
            // Reselecting the current tab keeps its graph as it is
            if (bottomNav.selectedItemId == it.itemId) {
                return@setOnItemSelectedListener true
            }
            when(it.itemId){
                R.id.client_workout_navigation -> {
                    val currentUser = DataManager.shared.getCurrentUser()

                    // With no current user the old graph stays in place, yet the listener still
                    // returns true and the tab is highlighted.
                    currentUser?.let { user ->
                        val navInflater = navController.navInflater

                        // Get the workout graph -> determine if we go to workoutplan or noworkoutfragment
                        val workoutGraph = navInflater.inflate(R.navigation.client_workout_navigation)

                        // No workout plan starts at noPLanAddedFragment with
                        // navigateFromNoWorkoutPlan = "workout"; otherwise the graph keeps its own
                        // start destination and receives the plan uuid and the user as JSON.
                        if(user.workout_plan_id == null){
                            val bundle = Bundle()
                            bundle.putString("navigateFromNoWorkoutPlan", "workout")
                            workoutGraph.setStartDestination(R.id.noPLanAddedFragment)
                            navController.setGraph(workoutGraph, bundle)
                        }else{
                            val bundle = Bundle()

                            bundle.putBoolean("disableBack", true)

                            bundle.putString("planuuid",user.workout_plan_id)

                            val userJson = Gson().toJson(user)
                            // The JSON String is stored through putSerializable, which works
                            // because String is Serializable; the receiver reads it under "user".
                            bundle.putSerializable("user", userJson)
                            navController.setGraph(workoutGraph, bundle)

                        }
                    }



                }

                R.id.client_nutrition_navigation -> {
                    val currentUser = DataManager.shared.getCurrentUser()


                    currentUser?.let { user ->
                        val navInflater = navController.navInflater
                        // Get the nutrition graph -> determine its start destination
                        val nutritionGraph = navInflater.inflate(R.navigation.client_nutrition_navigation)
                        // The == true comparison treats a null flag as false. The log manager gets
                        // a plan built from a second DataManager read, not from user.
                        if(user.nutrition_logger==true){
                            KIONutritionLogManager.shared.initialize(
                                KIODietPlan(
                                dietplanName = DataManager.shared.getCurrentUser()?.dietplanName, objectId = DataManager.shared.getCurrentUser()?.diet_plan_id)
                            )

                            val bundle = Bundle()

                            bundle.putBoolean("disableBack", true)
                            nutritionGraph.setStartDestination(R.id.DietPlanFragment)
                            navController.setGraph(nutritionGraph, bundle)
                            // Leaves the let block so the plan-based branch below does not replace
                            // the graph just set.
                            return@let
                        }

                        val bundle = Bundle()

                        // Without a diet plan the graph is set with no arguments, so the bundle
                        // created above is unused on this path.
                        if(user.diet_plan_id == null){
                            nutritionGraph.setStartDestination(R.id.noPLanAddedFragment)
                            navController.graph = nutritionGraph
                        }else{

                            val dietPlan = KIODietPlan(dietplanName = user.dietplanName, objectId = user.diet_plan_id)
                            val plan = Gson().toJson(dietPlan)
                            // Section.DietPlans goes in as a Serializable enum; the plan and the
                            // user travel as JSON strings.
                            bundle.putSerializable("plansSection", Section.DietPlans)
                            bundle.putString("plan", plan)
                            val userJson = Gson().toJson(user)
                            bundle.putString("user", userJson)

                            bundle.putBoolean("disableBack", true)

                            nutritionGraph.setStartDestination(R.id.viewPlanContainerFragment)
                            navController.setGraph(nutritionGraph, bundle)
                        }
                    }



                }

                // The calendar graph keeps its own start destination and only receives
                // disableBack.
                R.id.client_calendar_navigation -> {
                    val navInflater = navController.navInflater
                    val sessionsGraph = navInflater.inflate(R.navigation.calendar_navigation)
                    val bundle = Bundle()
                    bundle.putBoolean("disableBack", true)
                    navController.setGraph(sessionsGraph, bundle)
                }

                // Home and More graphs are installed with no arguments.
                R.id.client_home_navigation -> {
                    val navInflater = navController.navInflater
                    // Get our home graph
                    val homeNavigation = navInflater.inflate(R.navigation.client_home_navigation)
                    navController.graph = homeNavigation
                }

                R.id.client_more_navigation -> {
                    val navInflater = navController.navInflater
                    // Get our more graph
                    val moreNavigation = navInflater.inflate(R.navigation.client_more_navigation)
                    navController.graph = moreNavigation

                }

                else -> return@setOnItemSelectedListener false
            }

            // Reached by every handled tab, including the nutrition and workout cases where no
            // user was found.
            return@setOnItemSelectedListener true


        }

    }

    /**
     * navigateUp can only pop within the graph of the current tab, since each tab switch replaces
     * the graph; when nothing can be popped the superclass handles it.
     */
    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    /**
     * The callback is tied to this activity's lifecycle and starts enabled, so it sees every back
     * press until it disables itself.
     */
    private fun handleBackButton() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {


                // Handle back press manually
                if (DataManager.shared.shouldGiveVisitedClientUser()) {
                    endViewAsClientMode()
                } else {
                    // Disabling first stops onBackPressed from dispatching straight back into this
                    // callback, letting the next callback or the default behaviour handle the
                    // press. The callback stays disabled afterwards.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }

            }
        })

    }

    /**
     * A workout in progress must be confirmed for deletion before switching; otherwise the switch
     * happens at once.
     */
    private fun endViewAsClientMode() {
        if (DataManager.shared.isWorkoutInProgress()) {
            showEndWorkoutDialog()
        } else {
            switchToCoachAccount()
        }
    }


    /**
     * Cancel only closes the dialog. Delete clears the workout screen cache, stops the stopwatch
     * service, removes the scheduled workout notification, clears the stored timer value after a
     * 500 ms delay and then switches to the coach account.
     */
    private fun showEndWorkoutDialog() {
        showAlert(
            title = getString(R.string.delete_workout),
            msg = getString(R.string.you_have_a_workout_in_progress),
            firstBtnText = getString(R.string.cancel),
            firstBtnClick = { dialog, _ ->
                dialog.dismiss()
            },
            secondBtnText = getString(R.string.action_delete),
            secondBtnClick = { dialog, _ ->
                dialog.dismiss()

                LogWorkoutViewModelNew.clearScreenCache()
                StopwatchServiceUtils(this).stopTimerService()
                LocalNotificationsHelper().removeScheduledNotification(this,LogWorkoutProviderNew.NOTIFICATION_ID)
                runDelayedJobOfTransition(500) { DataManager.shared.clearLogWorkoutTimerValue()}
                switchToCoachAccount()
            })
    }

}

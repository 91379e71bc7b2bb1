/*
 * Opens one menu screen by reading a KahunasMenuOptions value from the launching intent and
 * setting it as the start destination of the menu navigation graph. onViewInflated must assign
 * navController and navGraph before openMenuOption runs, because every branch uses them. Most
 * branches depend on DataManager.shared.currentUser and serialise it with Gson into a "user"
 * argument. When there is no current user, those branches set no graph. Vault and ExerciseLibrary
 * do not read the user.
 */
package com.valterel.kahunas.menu.ui

import android.os.Build
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.data.menu.KahunasMenuOptions
import com.valterel.kahunas.databinding.MenuActivityBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

class MenuActivity : BaseActivity<MenuActivityBinding>(MenuActivityBinding::inflate) {

    private lateinit var navController: NavController
    /**
     * Both lateinit fields are assigned only in onViewInflated, and reading them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var navGraph: NavGraph


    override fun onViewInflated() {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        // The graph is inflated separately so that its start destination can be changed before it
        // is handed to the controller.
        navGraph = navController.navInflater.inflate(R.navigation.menu_navigation)

        // From API 33 onwards the typed getSerializableExtra overload is used. Older versions use
        // the untyped call with a safe cast, which yields null for a missing or mismatched extra.
        val menuClicked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                KahunasConstants.MENU_CLICKED,
                KahunasMenuOptions::class.java
            )
        } else {
            intent.getSerializableExtra(KahunasConstants.MENU_CLICKED) as? KahunasMenuOptions
        }

        // With no option in the intent, this activity sets no graph at all.
        menuClicked?.apply {
            openMenuOption(this)
        }

    }

    private fun openMenuOption(menuClicked: KahunasMenuOptions) {
        when (menuClicked) {

            KahunasMenuOptions.CheckIns -> {
                DataManager.shared.currentUser?.let {
                    navGraph.setStartDestination(R.id.clientCheckInsFragment)
                    navController.setGraph(
                        navGraph, bundleOf(
                            "user" to Gson().toJson(it)
                        )
                    )
                }
            }
            KahunasMenuOptions.ProgressDataAndPhotos -> {
                DataManager.shared.currentUser?.let {
                    val date =
                        intent.extras?.getString("selectedCheckInDate") ?: DateTimeUtils.currentDateTime.withTimeAtStartOfDay().toString("yyyy-MM-dd")

                    navGraph.setStartDestination(R.id.viewDailyCheckInsFragment)
                    navController.setGraph(
                        navGraph, bundleOf(
                            "user" to Gson().toJson(it),
                            "selectedCheckInDate" to date
                        )
                    )
                }
            }
            KahunasMenuOptions.Goals -> {
                DataManager.shared.currentUser?.let {
                    navGraph.setStartDestination(R.id.goalViewFragment)
                    navController.setGraph(
                        navGraph, bundleOf(
                            "user" to Gson().toJson(it),
                            "action" to R.id.goalEditFragment
                        )
                    )
                }
            }
            KahunasMenuOptions.Supplements -> {
                openSupplementPlan()
            }
            KahunasMenuOptions.Cardio -> {
                DataManager.shared.currentUser?.let {
                    navGraph.setStartDestination(R.id.textViewFragment)
                    navController.setGraph(
                        navGraph, bundleOf(
                            "text" to it.cardio_notes,
                            "title" to Section.Cardio.title,
                            "type" to Section.Cardio
                        )
                    )
                }
            }
            KahunasMenuOptions.ExerciseLibrary -> {
                openExerciseLibrary()
            }

            KahunasMenuOptions.Vault -> {
                // Vault needs no user and receives no arguments.
                navGraph.setStartDestination(R.id.vaultViewFragment)
                navController.graph = navGraph
            }
            KahunasMenuOptions.WelcomePack -> {
                // Unlike the other branches, this one navigates on the controller instead of
                // replacing the start destination. It does nothing when welcome_pack is null.
                DataManager.shared.currentUser?.apply {
                    welcome_pack?.let {url ->
                        with(Extensions) {
                            // navigateTo is an extension declared inside Extensions, so it is only
                            // in scope within this with block.
                            navController.navigateTo(
                                R.id.PDFViewFragment,
                                bundleOf(
                                    "docUrl" to url,
                                    "title" to this@MenuActivity.title,
                                    "navigateFrom" to "clientMenuScreen"
                                )
                            )
                        }
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * With a supplement_plan_id, a KIOSupplementPlan holding only that id and the plan name is
     * serialised and opened. Without an id, the start destination becomes the no-plan screen
     * instead.
     */
    private fun openSupplementPlan() {

        DataManager.shared.currentUser?.let { user ->

                val supplementPlanID = DataManager.shared.currentUser?.supplement_plan_id
                supplementPlanID?.let {
                    val planName = DataManager.shared.currentUser?.supplementplanName
                    val supplementPlan = KIOSupplementPlan(
                        planName = planName, id = supplementPlanID
                    )
                    val planString = Gson().toJson(supplementPlan)

                    openPlan(planString, Section.SupplementPlans, user)
                } ?: run {
                    navGraph.setStartDestination(R.id.noPLanAddedFragment)
                    navController.graph = navGraph
                }
        }

    }
    /**
     * All arguments go into one Bundle with a fixed start destination. The user JSON is a String,
     * which is Serializable, so putSerializable accepts it.
     */
    private fun openPlan(planString: String, type: Section, user: KIOUser) {

        val bundle = Bundle()
        bundle.putSerializable("plansSection", type)
        bundle.putString("plan", planString)
        bundle.putSerializable("user", Gson().toJson(user))
        navGraph.setStartDestination(R.id.viewPlanContainerFragment)
        navController.setGraph(navGraph, bundle)
    }


    private fun openExerciseLibrary() {
        // DataManager.useOldApi chooses the screen. The older path opens the video library with no
        // arguments, while the newer path opens exercisefragment with three boolean flags set to
        // true under the keys exactly as spelled.
        DataManager.useOldApi.also { useOldApi ->
            if (useOldApi) {
                navGraph.setStartDestination(R.id.videoLibFragment)
                navController.graph = navGraph
            } else {
                val bundle = Bundle()
                bundle.putBoolean("showheader", true)
                bundle.putBoolean("disabelitemclick", true)
                bundle.putBoolean("showdropdown", true)
                navGraph.setStartDestination(R.id.exercisefragment)
                navController.setGraph(navGraph, bundle)
            }
        }

    }


}

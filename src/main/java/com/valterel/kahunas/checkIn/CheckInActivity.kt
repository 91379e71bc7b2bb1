/*
 * Hosts the check-in flow in a navigation host and picks which form screen opens first from the
 * launching intent's extras. A daily check-in starts on the daily form with the chosen date
 * string, and any other launch starts on the weekly form with a JSON copy of the current user's
 * check-in form. If the intent carries a positive missed-check-in timestamp, that time is also
 * passed on and the form is pushed into a live weekly form screen. A back-press callback then asks
 * whether to save, cancel or delete the unfinished check-in, depending on which form is on screen.
 */
package com.valterel.kahunas.checkIn

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.common.base.BaseActivity
import com.valterel.kahunas.checkIn.dailyCheckIn.FillDailyCheckInViewModel
import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInFragment
import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel
import com.valterel.kahunas.databinding.CheckinActivityBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.google.gson.Gson

class CheckInActivity : BaseActivity<CheckinActivityBinding>(CheckinActivityBinding::inflate) {

    private lateinit var navController: NavController
    private var navGraph: NavGraph? = null

    override fun onViewInflated() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.checkin_nav_host) as NavHostFragment
        navController = navHostFragment.navController
        // The graph is inflated by hand rather than taken from the layout, so its start
        // destination can be changed before setGraph attaches it with the start arguments.
        navGraph = navController.navInflater.inflate(R.navigation.checkin_navigation)

        when {
            // The hasExtra check and the false default both send an intent without the flag, or
            // with it set to false, to the weekly branch.
            intent.hasExtra("isDailyCheckIn") && intent.getBooleanExtra("isDailyCheckIn", false) -> {
                val bundle = Bundle().apply {
                    // If the date extra is absent, this stores a null string under the key.
                    putString("dailyCheckInSelectedDate", intent.getStringExtra("dailyCheckInSelectedDate"))
                }
                navGraph?.let {
                    it.setStartDestination(R.id.fillDailyCheckInFragment)
                    navController.setGraph(it, bundle)
                }
            }
            else -> {
                val bundle = Bundle()
                // With no current user, the form is still built, with a null id and a null name.
                val currentUser = DataManager.shared.getCurrentUser()
                val checkInForm = KIOCheckInForm(
                    check_in_form_id = currentUser?.check_in_form_id,
                    check_in_name = currentUser?.checkinName
                )
                val gsonString = Gson().toJson(checkInForm)
                bundle.putString("checkInForm", gsonString)
                // A missing extra reads as 0, so only a positive timestamp adds the edit time and
                // updates the form.
                val missedCheckInDate = intent.getLongExtra("weeklyCheckInMissedDate", 0)
                if (missedCheckInDate > 0) {
                    bundle.putLong("edit_checkin_time", missedCheckInDate)
                    // This only has an effect when a weekly form screen instance already exists;
                    // otherwise the safe calls make it a no-op.
                    FillCheckInFragment.instance?.viewModel?.currentCheckIn?.value = checkInForm
                }
                navGraph?.let {
                    it.setStartDestination(R.id.fillCheckInFragment)
                    navController.setGraph(it, bundle)
                }
            }
        }

        // Asks whether to keep or discard the unfinished check-in before leaving
        fun backAction() {
            // This shadows the field and looks the controller up again from the host, so it
            // reflects the destination current at the moment back is pressed.
            val navController = topNavController(R.id.checkin_nav_host)
            when (navController.currentDestination?.id) {
                R.id.fillCheckInFragment -> {
                    val instance = FillCheckInFragment.instance
                    // When editing an existing check-in, back simply moves up the stack with no
                    // dialog.
                    if (instance != null && instance.viewModel?.isEditRequest() == true) {
                        navController.navigateUp()
                        return
                    }

                    //showAlert
                    showAlert(
                            getString(R.string.save_this_check_in_for_later),
                            null,
                            getString(R.string.save), { dialog, _ ->
                                dialog.dismiss()
                                // Save closes the screen without clearing the cached form, so the
                                // entered data stays cached.
                                finish()
                            },
                            getString(R.string.cancel), { dialog, _ ->
                                dialog.dismiss()
                            },
                            getString(R.string.delete), { dialog, _ ->
                                dialog.dismiss()
                                finish()
                                // finish only schedules the close, so this cache clear still runs
                                // right after it.
                                FillCheckInViewModel.clearScreenCache()
                            }
                        )
                }
                R.id.fillDailyCheckInFragment -> {
                    //showAlert
                    showAlert(
                            getString(R.string.save_this_check_in_for_later),
                            null,
                            getString(R.string.save), { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            },
                            getString(R.string.cancel), { dialog, _ ->
                                dialog.dismiss()
                            },
                            getString(R.string.delete), { dialog, _ ->
                                dialog.dismiss()
                                finish()
                                FillDailyCheckInViewModel.clearDailyCheckInCache()
                            }
                        )
                }
            }
        }
        // The callback is always enabled, so it takes every back press. On destinations other than
        // the two forms, no branch matches and back does nothing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = backAction()
        })
    }
}

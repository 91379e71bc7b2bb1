/*
 * Loads a client's nutrition log from the server and lists it by day in a RecyclerView. The
 * adapter gets two callbacks: a tapped day opens the diet plan screen on the top navigation
 * controller, and a row's horizontal scroll moves every other visible row to the same offset. The
 * client comes from the JSON "user" argument, and the plan JSON, if there is one, from "plan".
 */
package com.valterel.kahunas.coach.diet

import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentCoachDietPlanBinding
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.model.KIONutritionLogDay
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The coach's view of a nutrition-logger client's diet log (CoachDietPlanFragment): one row per
 * logged day, consumed against the plan's targets. The rows scroll sideways together; tapping a
 * day opens the client's diet plan ("plan", when the client has one).
 */
class CoachDietPlanFragment : BaseFragment<FragmentCoachDietPlanBinding>(FragmentCoachDietPlanBinding::inflate) {

    /**
     * Starts empty and is attached in onViewCreated; loadLog replaces its contents when the
     * response arrives.
     */
    private val adapter = CoachDietPlanMealAdapter(arrayListOf(), { openPlan() }, { scrollRows(it) })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gson returns null for a missing argument, so with no user or no uuid the title stays
        // blank and no request is sent.
        val user = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
        binding?.headerView?.titleTextView?.text = user?.fullName
        binding?.headerView?.backButton?.setOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        binding?.daysRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        binding?.daysRecyclerView?.adapter = adapter
        user?.uuid?.let { loadLog(it) }
    }

    private fun loadLog(uuid: String) {
        showProgress(true)
        ApiClient.clientNutritionLog(uuid, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // The spinner is hidden on both outcomes, before the rows or the error appear.
                showProgress(false)
                val type = object : TypeToken<ArrayList<KIONutritionLogDay>>() {}.type
                // Null data gives an empty list, which shows the empty text instead of rows.
                val days: ArrayList<KIONutritionLogDay> = response?.data?.let { Gson().fromJson(it, type) } ?: arrayListOf()
                adapter.submitList(days)
                binding?.emptyText?.visibility = if (days.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                showProgress(false)
                activity?.showFailureMessage(message)
            }
        })
    }

    private fun openPlan() {
        // Without a plan argument a tapped day does nothing.
        val plan = arguments?.getString("plan") ?: return
        val args = Bundle()
        // The plan screen receives the section, the plan and the user JSON exactly as this screen
        // got it.
        args.putSerializable("plansSection", Section.DietPlans)
        args.putString("plan", plan)
        args.putString("user", arguments?.getString("user"))
        activity?.topNavController()?.navigateTo(R.id.viewPlanContainerFragment, args)
    }

    /** Keeps every visible row at the horizontal offset the coach scrolled one row to. */
    private fun scrollRows(x: Int) {
        val rows = binding?.daysRecyclerView ?: return
        for (i in 0 until rows.childCount) {
            // Only the RecyclerView's current children are moved. Rows already at x are skipped,
            // which saves a scrollTo for the row the coach is dragging.
            rows.getChildAt(i).findViewById<HorizontalScrollView>(R.id.item_scrollview)?.let { if (it.scrollX != x) it.scrollTo(x, 0) }
        }
    }
}

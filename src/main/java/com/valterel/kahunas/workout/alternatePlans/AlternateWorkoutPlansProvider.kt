/*
 * Shows the plans held in the companion's static plansList, not in this view-model instance, so
 * refreshList shows nothing until that list is set. The back button and a plan tap both pop the
 * top navigation stack. Before popping, a tap writes a bundle to the previous entry's saved state,
 * so that screen can read it when it returns. The plan and currentUser go into the bundle as JSON
 * strings.
 */
package com.valterel.kahunas.workout.alternatePlans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.AlternateWorkoutPlansSingleItemNewBinding
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

/**
 * The client's other workout plans (old API). A tap hands the plan back to the plan container
 * through the previous entry's "backstackbundle" {plansSection, plan, user} and returns to it.
 */
class AlternateWorkoutPlansProvider(var controller: AlternateWorkoutPlansFragment, var viewModel: AlternateWorkoutPlansViewModel) {

    private val adapter = PlansAdapter { openPlan(it) }

    init {
        controller.binding?.headerView?.headerMainTitle?.setText(R.string.other_plans)
        controller.binding?.headerView?.backBtn?.setOnClickListener {
            controller.context?.getActivity()?.topNavController()?.popBackStack()
        }
        controller.binding?.plansRecycler?.let {
            it.layoutManager = LinearLayoutManager(controller.context)
            it.adapter = adapter
        }
    }

    fun refreshList() {
        // A null list shows no rows.
        adapter.plans = AlternateWorkoutPlansViewModel.plansList.orEmpty()
        adapter.notifyDataSetChanged()
    }

    fun emptyList() {
        // Only clears the shared list; the rows on screen stay until the next refreshList.
        AlternateWorkoutPlansViewModel.plansList = null
    }

    private fun openPlan(plan: KIOWorkoutPlan) {
        val bundle = Bundle()
        bundle.putSerializable("plansSection", Section.WorkoutPlans)
        bundle.putString("plan", Gson().toJson(plan))
        // A null currentUser is written as the JSON text "null".
        bundle.putString("user", Gson().toJson(viewModel.currentUser))
        val navController = controller.context?.getActivity()?.topNavController()
        // Set before popBackStack, while the previous entry still exists; with no previous entry
        // nothing is handed back, but the pop still runs.
        navController?.previousBackStackEntry?.savedStateHandle?.set("backstackbundle", bundle)
        navController?.popBackStack()
    }

    private class PlansAdapter(val onSelect: (KIOWorkoutPlan) -> Unit) : RecyclerView.Adapter<PlansAdapter.Holder>() {
        /**
         * Replaced as a whole by refreshList, which then rebinds every row.
         */
        var plans: List<KIOWorkoutPlan> = emptyList()

        class Holder(val binding: AlternateWorkoutPlansSingleItemNewBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(AlternateWorkoutPlansSingleItemNewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = plans.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val plan = plans[position]
            holder.binding.alternateWorkoutPlanSingleTitle.text = plan.title
            holder.binding.alternateWorkoutPlanSingleTitle.setOnClickListener { onSelect(plan) }
            // The last row hides its separator but keeps its space, since INVISIBLE is used rather
            // than GONE.
            holder.binding.bottomSeparator.visibility = if (position == plans.size - 1) View.INVISIBLE else View.VISIBLE
        }
    }
}

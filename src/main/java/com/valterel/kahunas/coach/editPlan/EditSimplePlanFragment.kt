package com.valterel.kahunas.coach.editPlan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.databinding.FragmentEditSimplePlanBinding
import com.valterel.kahunas.supportingFiles.model.KIOPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan

/**
 * The editor of a simple plan (destination editSimplePlanFragment): its title and its text. What
 * is typed goes straight into the view model's plan, which the base fragment saves.
 */
class EditSimplePlanFragment : EditPlanBaseFragment() {

    private var binding: FragmentEditSimplePlanBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentEditSimplePlanBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun initUI() {
        titleField = binding?.titleEditText
        notesField = binding?.contentsEditText
        saveButton = binding?.saveButton
    }

    override fun initTargets() {
        binding?.headerView?.backButton?.setOnClickListener { findNavController().popBackStack() }
        saveButton?.setOnClickListener { savePlanPressed() }
        titleField?.doAfterTextChanged { (viewModel.currentPlan.value as? KIOPlan)?.title = it?.toString() }
        notesField?.doAfterTextChanged { (viewModel.currentPlan.value as? KIOWorkoutPlan)?.workout_plans_simple = it?.toString() }
    }

    override fun setData() {
        super.setData()
        val plan = viewModel.currentPlan.value
        titleField?.setText((plan as? KIOPlan)?.title)
        notesField?.setText((plan as? KIOWorkoutPlan)?.workout_plans_simple)
    }
}

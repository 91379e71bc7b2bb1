package com.valterel.kahunas.coach.editPlan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.databinding.FragmentEditSimplePlanBinding
import com.valterel.kahunas.supportingFiles.model.KIOPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlanType

/**
 * The editor of a plan's title and text (destinations editSimplePlanFragment, editDietPlanFragment,
 * editSupplementPlanFragment, editWorkoutFragment): the text is a simple workout's contents or a
 * supplement plan's notes; other plans keep their days and rows as they came. What is typed goes
 * straight into the view model's plan, which the base fragment saves.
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
        // Every edit is written into the plan at once. The base fragment saves whatever the plan
        // holds.
        titleField?.doAfterTextChanged { (viewModel.currentPlan.value as? KIOPlan)?.title = it?.toString() }
        // Only supplement and workout plans take this text. For any other plan the typed text goes
        // nowhere.
        notesField?.doAfterTextChanged { text ->
            when (val plan = viewModel.currentPlan.value) {
                is KIOSupplementPlan -> plan.additional_notes = text?.toString()
                is KIOWorkoutPlan -> plan.workout_plans_simple = text?.toString()
            }
        }
    }

    override fun setData() {
        super.setData()
        val plan = viewModel.currentPlan.value
        titleField?.setText((plan as? KIOPlan)?.title)
        // Only a workout plan of the Simple type edits its contents here. Other workout types keep
        // the field hidden.
        val simple = (plan as? KIOWorkoutPlan)?.takeIf { it.type == KIOWorkoutPlanType.Simple.value }
        notesField?.isVisible = simple != null || plan is KIOSupplementPlan
        // A plan with no such text clears the field.
        notesField?.setText(simple?.workout_plans_simple ?: (plan as? KIOSupplementPlan)?.additional_notes)
    }
}

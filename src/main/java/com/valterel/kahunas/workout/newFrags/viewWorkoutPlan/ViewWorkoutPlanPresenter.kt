package com.valterel.kahunas.workout.newFrags.viewWorkoutPlan

import android.content.res.ColorStateList
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showInfoMessage
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.newModels.KIOPlanType
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutPlanNew
import com.valterel.kahunas.supportingFiles.newModels.PreparedNextWorkoutDay
import com.valterel.kahunas.workout.newFrags.viewWorkoutDay.ViewWorkoutDayFragmentNew
import com.valterel.kahunas.workout.newFrags.viewWorkoutDay.WorkoutDayViewModel
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson

/**
 * The views of the workout plan screen: the header buttons, the assigned-programs dropdown, the
 * plan's days as tabs (a detailed plan), the log button, the saved-workouts list and the
 * no-connection view. The plan shown is handed to the day pages through [WorkoutDayViewModel].
 */
class ViewWorkoutPlanPresenter(val controller: ViewWorkoutPlanFragment, private val workoutDayViewModel: WorkoutDayViewModel) {

    /**
     * The binding and the views below are read once, here. They stay null if the presenter is
     * built while the fragment has no view.
     */
    private val binding = controller.binding
    val headerBackBtn: ImageButton? = binding?.headerView?.backBtn
    val headerTitle: TextView? = binding?.headerView?.headerMainTitle
    val editButton: ImageButton? = binding?.headerView?.headerMenuBtn
    val addButton: View? = binding?.addPlanButton
    val headerLogBookBtn: ImageButton? = binding?.headerLogBookBtn
    val headerAltPlans: TextView? = binding?.headerAltPlans
    val spinner: Spinner? = binding?.plansSpinner
    val logWorkoutBtn: View? = binding?.logWorkoutBtn

    var currentPlan: KIOWorkoutPlanNew? = null
    var fragments: ArrayList<ViewWorkoutDayFragmentNew>? = ArrayList()
    val selectedPositionTab: Int? get() = binding?.daysViewPager?.currentItem

    /** The titles of the saved workouts in the picker, and the picker's adapter over them. */
    var titlesArrayList: ArrayList<String>? = ArrayList()
    /**
     * The adapter is built over the list held at construction. Assigning another list to
     * titlesArrayList later does not reach it.
     */
    var simpleArrayAdapter: ArrayAdapter<String>? =
        ArrayAdapter(controller.requireContext(), android.R.layout.simple_list_item_1, titlesArrayList!!)

    /**
     * -1 until the dropdown is filled, so the first pick always differs.
     */
    private var selectedDropdownPosition = -1
    private var tabsMediator: TabLayoutMediator? = null

    init {
        // Without an accent colour the tints from the layout stay.
        KIOThemeManager.shared.accentColor()?.let { color ->
            listOf(headerBackBtn, editButton, headerLogBookBtn).forEach { it?.imageTintList = ColorStateList.valueOf(color) }
            headerAltPlans?.setTextColor(color)
            binding?.daysTabLayout?.setSelectedTabIndicatorColor(color)
        }
    }

    /**
     * Shows the plan: its title, its days as tabs for a detailed plan (starting on the day prepared
     * to come next), the log button, and the edit menu for a coach.
     */
    fun setPlan(plan: KIOWorkoutPlanNew?) {
        currentPlan = plan
        // LiveData hands this latest plan to each page when it starts observing. Pages already
        // showing redraw.
        workoutDayViewModel.currentPlan.value = plan
        handleVisibilityOfConnection(show = false)
        headerTitle?.text = plan?.workout_plan?.title
        editButton?.visibility = if (DataManager.shared.currentUser?.isCoach == true) View.VISIBLE else View.GONE
        headerLogBookBtn?.visibility = View.VISIBLE
        binding?.programOverviewContainer?.visibility = View.VISIBLE

        val days = plan?.workout_plan?.workout_days.orEmpty()
        // Only a Detailed plan gets day pages; other types get none.
        val detailed = plan?.workout_plan?.type?.id == KIOPlanType.Detailed.value
        fragments = if (detailed) days.indices.mapTo(ArrayList()) { ViewWorkoutDayFragmentNew.newInstance(it) } else ArrayList()
        // The log button is hidden only for a detailed plan with no days.
        logWorkoutBtn?.visibility = if (!detailed || days.isNotEmpty()) View.VISIBLE else View.GONE
        showDays(detailed && days.isNotEmpty())
    }

    private fun showDays(show: Boolean) {
        val tabs = binding?.daysTabLayout ?: return
        val pager = binding.daysViewPager
        tabs.visibility = if (show) View.VISIBLE else View.GONE
        // Hidden, the pager becomes INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        pager.visibility = if (show) View.VISIBLE else View.INVISIBLE
        // The adapter keeps this snapshot of the pages. setPlan makes a new adapter for each plan.
        val pages = fragments.orEmpty()
        // childFragManager is used when set, else the fragment's own child manager. The pages
        // follow the view's lifecycle.
        pager.adapter = object : FragmentStateAdapter(controller.childFragManager ?: controller.childFragmentManager, controller.viewLifecycleOwner.lifecycle) {
            override fun getItemCount() = pages.size
            override fun createFragment(position: Int): Fragment = pages[position]
        }
        // The old mediator is detached first, so only one mediator drives the tabs.
        tabsMediator?.detach()
        // Tab titles come from the current plan by position.
        tabsMediator = TabLayoutMediator(tabs, pager) { tab, position ->
            tab.text = currentPlan?.workout_plan?.getWorkoutDayTitle(position)
        }.also { it.attach() }
        // A saved position outside the pages (for example 5 with 3 days) is ignored, and the pager
        // stays on the first day. The jump is not animated.
        preparedDayPosition()?.takeIf { it in pages.indices }?.let { pager.setCurrentItem(it, false) }
    }

    /** The position of the day saved as the plan's next workout, if any. */
    private fun preparedDayPosition(): Int? = try {
        // One prepared day is saved per plan uuid.
        DataManager.shared.getSavedString("preparedDay" + currentPlan?.workout_plan?.uuid)
            ?.let { Gson().fromJson(it, PreparedNextWorkoutDay::class.java)?.day_position }
    } catch (e: Exception) {
        // A saved value that is not valid JSON counts as no prepared day.
        null
    }

    /** The coach's plan menu: the callback gets true for delete, false for edit. */
    fun showAttachmentsMenu(plan: KIOWorkoutPlanNew?, onSelect: (Boolean) -> Unit) {
        // Without a plan no menu is shown.
        if (plan == null) return
        val menu = PopupMenu(controller.context, editButton)
        menu.menu.add(Menu.NONE, 1, 1, R.string.edit_program)
        menu.menu.add(Menu.NONE, 2, 2, R.string.delete_program)
        // Item 2 is delete, so the callback gets true only for it; item 1 gives false.
        menu.setOnMenuItemClickListener { item ->
            onSelect(item.itemId == 2)
            true
        }
        menu.show()
    }

    /** The plan's days with the number of exercises each holds. */
    fun showProgramOverviw() {
        val plan = currentPlan?.workout_plan ?: return
        // For example "Legs: 6<br>Arms: 4". A missing title is blank and a missing exercise list
        // counts 0.
        val days = plan.workout_days.orEmpty().joinToString("<br>") { day ->
            "${day.title ?: ""}: ${day.exercise_list?.allExercises()?.size ?: 0}"
        }
        controller.activity?.showInfoMessage(plan.title, days)
    }

    /** With show, only the no-connection view (and its retry) stays on screen. */
    fun handleVisibilityOfConnection(show: Boolean) {
        // Hiding the error view does not bring the other views back; setPlan does that.
        binding?.noConnectionError?.root?.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            listOf(binding?.programOverviewContainer, binding?.daysTabLayout, logWorkoutBtn).forEach { it?.visibility = View.GONE }
            binding?.daysViewPager?.visibility = View.INVISIBLE
        }
    }

    fun viewAddPLanButton() {
        addButton?.visibility = View.VISIBLE
    }

    fun viewCalendarButton() {
        headerLogBookBtn?.visibility = View.VISIBLE
    }

    /**
     * Fills the assigned-programs dropdown and selects [selectedIndex]. The selection is handed on
     * at once; later it is handed on each time another entry is picked.
     */
    fun setupInputDropdown(titles: ArrayList<String?>, selectedIndex: Int, onSelect: (Int) -> Unit) {
        val dropdown = spinner ?: return
        // With no titles the dropdown stays hidden and onSelect is never called.
        if (titles.isEmpty()) return
        dropdown.adapter = ArrayAdapter(controller.requireContext(), R.layout.item_spinner_exercise_coach, titles.map { it ?: "" })
        dropdown.visibility = View.VISIBLE
        headerAltPlans?.visibility = View.VISIBLE
        headerTitle?.visibility = View.GONE
        selectedDropdownPosition = selectedIndex
        // The listener is not attached yet, so the initial selection is handed on by the call at
        // the end instead.
        dropdown.setSelection(selectedIndex, false)
        dropdown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner may report the selection already handed on. That report is dropped
                // here, so a pick is handed on once.
                if (position == selectedDropdownPosition) return
                selectedDropdownPosition = position
                onSelect(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        onSelect(selectedIndex)
    }
}

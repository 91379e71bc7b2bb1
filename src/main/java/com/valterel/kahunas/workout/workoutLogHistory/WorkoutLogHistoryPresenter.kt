/*
 * Drives the tabbed part of the screen from the fragment's view binding. Its init fetches the
 * header and tab views, tints them with the accent color, and fills the list with one calendar and
 * one exercise fragment. initViewPager, which callers must invoke after construction, backs the
 * pager with that list, keeps the header title in step with the page, labels tabs through a
 * TabLayoutMediator and gives both child fragments the current user.
 */
package com.valterel.kahunas.workout.workoutLogHistory

import android.content.res.ColorStateList
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.workout.workoutLogHistory.calendar.CalendarFragment
import com.valterel.kahunas.workout.workoutLogHistory.exercises.ExerciseFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class WorkoutLogHistoryPresenter(var controller: WorkoutLogHistoryFragment) {

    var headerTitle: TextView? = null
    var headerBackBtn: ImageButton? = null
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager2? = null
    /**
     * Order fixes page positions: index 0 is the calendar and index 1 the exercises, which
     * setTitle and setTabsTitle rely on.
     */
    var fragments = ArrayList<Fragment>()

    // Created before init so setTabs can add them
    private val calendarFragment = CalendarFragment()
    private val exerciseFragment = ExerciseFragment()

    init {
        // initUI goes first because setTheme tints the views it fetches.
        initUI()
        setTheme()
        setTabs()
    }

    private fun setTabs() {
        fragments.clear()
        fragments.add(calendarFragment)
        fragments.add(exerciseFragment)
    }

    private fun initUI() {
        headerTitle = controller.binding?.headerView?.headerMainTitle
        headerBackBtn = controller.binding?.headerView?.backBtn
        tabLayout = controller.binding?.tabLayout
        viewPager = controller.binding?.viewPager
    }

    private fun setTheme() {
        val color = KIOThemeManager.shared.accentColor()
        // With no accent color nothing is tinted, and the layout's own colors stay.
        color?.let {
            controller.context?.resources?.let {
                // Unselected tab text uses greyTitleColor and the selected tab's text uses the
                // accent color.
                tabLayout?.setTabTextColors(
                    it.getColor(R.color.greyTitleColor, controller.context?.theme),
                    color
                )
            }
            tabLayout?.setSelectedTabIndicatorColor(color)
            headerBackBtn?.imageTintList = ColorStateList.valueOf(color)
        }


    }

    /**
     * Positions other than 0 and 1 leave the header text unchanged; page 0 shows the calendar
     * string, while its tab label is workouts.
     */
    fun setTitle(position: Int) {
        when (position) {
            0 -> {
                headerTitle?.text =
                    controller.context?.resources?.getString(R.string.calendar)
            }
            1 -> {
                headerTitle?.text =
                    controller.context?.resources?.getString(R.string.exercises)
            }
        }
    }

    /**
     * Any position other than 0 gets the exercises label.
     */
    fun setTabsTitle(position: Int): String {
        return if (position == 0) {
            controller.context?.resources?.getString(R.string.workouts).toString()
        } else {
            controller.context?.resources?.getString(R.string.exercises).toString()
        }
    }

    fun initViewPager() {
        viewPager?.adapter =
            object : FragmentStateAdapter(controller.childFragmentManager, controller.lifecycle) {
                override fun getItemCount(): Int {
                    return fragments.size
                }

                // Returns the instances built at construction, so setUser reaches the same
                // fragments the pager shows.
                override fun createFragment(position: Int): Fragment {
                    return fragments[position]
                }
            }
        // Moving to page 1 fires this with position 1, so the header switches to the exercises
        // string.
        viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                setTitle(position)
            }
        })
        tabLayout?.let { tabs ->
            viewPager?.let { pager ->
                TabLayoutMediator(tabs, pager) { tab, position ->
                    tab.text = setTabsTitle(position)
                    // The mediator calls this before it adds each tab, while its position is
                    // still -1, which the pager takes as 0, so the pager stays on the first tab.
                    viewPager?.setCurrentItem(tab.position, true)
                }.attach()
            }
        }
        setUser()
    }

    /**
     * If the view model or its user is null, neither child fragment receives a user.
     */
    private fun setUser() {
        controller.viewModel?.currentUser?.let {
            calendarFragment.setUser(it)
            exerciseFragment.setUser(it)
        }
    }


}

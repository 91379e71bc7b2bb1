/*
 * Builds the day pager of the detailed plan editor: callers fill fragments and set viewPager, then
 * initViewPager hands a copy of the list to a fresh PagerAdapter owned by the controller fragment.
 * Because the adapter keeps its own copy, later changes to fragments are not seen until
 * initViewPager runs again, and addSingleFragment appends only to the adapter's copy.
 */
package com.valterel.kahunas.coach.editPlan.newFrags.createEditPlanNew.editDetailedPlan

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutPlanNew

/** The detailed plan editor's pages: one EditWorkoutDayFragmentNew per day of currentPlan. */
class EditDetailedPlanNewPresenter(private val controller: Fragment) {
    val fragments = ArrayList<Fragment>()
    var viewPager: ViewPager2? = null
    var currentPlan: KIOWorkoutPlanNew? = null

    /** Gives the pager a new adapter holding the current day pages. */
    fun initViewPager() {
        viewPager?.adapter = PagerAdapter(controller, ArrayList(fragments))
    }

    class PagerAdapter(owner: Fragment, private val pages: ArrayList<Fragment>) : FragmentStateAdapter(owner) {
        override fun getItemCount() = pages.size

        override fun createFragment(position: Int) = pages[position]

        fun getFragment(position: Int): Fragment? = pages.getOrNull(position)

        fun addSingleFragment(fragment: Fragment) {
            pages.add(fragment)
            notifyItemInserted(pages.size - 1)
        }
    }
}

/*
 * Feeds a ViewPager2 with one page per check-in: the pager asks for the count, then for each
 * position builds a fresh ViewCheckInFragment and sets its properties before the fragment is
 * attached.
 */
package com.valterel.kahunas.checkIn.viewCheckIn

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.valterel.kahunas.checkIn.viewCheckIn.viewCheckInPage.ViewCheckInFragment
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn

/** One ViewCheckInFragment page per check-in, handed its check-in, the Q&A flag and the user shown. */
class CheckInPagesAdapter(
    private val items: ArrayList<KIOCheckIn>?,
    private val presenter: ViewCheckInContainerPresenter,
    private val qna: Boolean,
    private val fragment: ViewCheckInContainerFragment
) : FragmentStateAdapter(fragment) {

    /**
     * A null list gives zero pages, so the pager shows nothing instead of failing.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun createFragment(position: Int): Fragment = ViewCheckInFragment().apply {
        checkIn = items?.getOrNull(position)
        isQna = qna
        // The user is read from the container's view model when each page is created, so a page
        // built later sees any newer value.
        currentUser = fragment.viewModel.currentUser.value
    }
}

/*
 * Drives the check-in details screen through the fragment's binding. On construction it hides the
 * user row, sets the header title and menu, tints the buttons and may show a one-time swipe hint.
 * setupPages loads a list of check-ins into the pager and keeps the header title and the shared
 * current check-in in step with the selected page. setUser fills and shows the user row. The popup
 * menu passes edit, delete and complete actions, with the pager's current index, to the fragment's
 * provider.
 */
package com.valterel.kahunas.checkIn.viewCheckIn

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.uiUtils.Section

/**
 * controller.binding must already be set when this is constructed; otherwise every view field
 * stays null and the null-safe calls do nothing.
 */
class ViewCheckInContainerPresenter(var controller: ViewCheckInContainerFragment) {

  var menuButton: ImageButton? = null
  var viewPager: ViewPager2? = null
  var userView: LinearLayout? = null
  private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

  init {
    initUI()
    showSwipeHint()
  }

  private fun initUI() {

    userView = controller.binding?.topUserView
    userView?.visibility = View.GONE
    controller.binding?.headerView?.headerMainTitle?.text = "Check-in details"
    controller.binding?.headerView?.headerMainTitle?.textSize = 20F
    viewPager = controller.binding?.viewPager
    menuButton = controller.binding?.headerView?.headerMenuBtn
    menuButton?.visibility = View.VISIBLE
    // QnA mode replaces the title with the QnA section's title and hides the menu, and setupPages
    // never shows the menu again for a QnA list.
    if (controller.viewModel.isQnA) {
      controller.binding?.headerView?.headerMainTitle?.text = Section.InitQnA.title
      menuButton?.visibility = View.GONE
    }
    menuButton?.setOnClickListener {
      val menu = PopupMenu(controller.context, it)
      menu.menu.add(0, 1, 1, "Edit Check In")
      menu.menu.add(0, 2, 2, "Delete Check In")
      val currentUser = DataManager.shared.currentUser
      // A coach gets Complete added and the first item, Edit, hidden, while other users see only
      // Edit and Delete.
      if (currentUser != null && currentUser.isCoach()) {
        menu.menu.add(0, 3, 3, "Complete Check In")
        menu.menu.getItem(0).isVisible = false
      }
      menu.setOnMenuItemClickListener { item ->
        when (item.itemId) {
          1 -> {
            controller.provider?.editCheckIn()
          }
          2 -> {
            this.viewPager?.apply {
              controller.provider?.deleteCheckInAt(this.currentItem)
            }
          }
          3 -> {
            this.viewPager?.apply {
              controller.provider?.completeCheckInPressedAt(this.currentItem)
            }
          }
        }
        true
      }
      menu.show()
    }
    setTheme()
  }

  fun setupPages(items: ArrayList<KIOCheckIn>?, currentPage: Int, qna: Boolean) {

    // The callback of an earlier list is removed before the new list is shown, so only the current list's one fires.
    pageChangeCallback?.let { this.viewPager?.unregisterOnPageChangeCallback(it) }
    // Only jump to the requested page when the number of pages has changed
    val alreadyCreated = this.viewPager?.adapter?.itemCount == items?.size
    this.viewPager?.adapter = CheckInPagesAdapter(items, this, qna, this.controller)
    // For example, a first call with 5 items finds no adapter, so null == 5 is false and the pager
    // jumps to currentPage. A later call with another 5 items skips the jump and the title change.
    // A null list with no adapter compares null == null and also skips.
    if (!alreadyCreated) {
      this.viewPager?.setCurrentItem(currentPage, false)
      controller.binding?.headerView?.headerMainTitle?.let {
        // getOrNull leaves the title unchanged when currentPage is outside the list.
        items?.getOrNull(currentPage)?.checkin_name?.let { name ->
          it.text = name
        }
      }
    }
    pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        // The pager's pages are these items, so position is within the list.
        items?.get(position)?.let { checkIn ->
          controller.binding?.headerView?.headerMainTitle?.text = checkIn.checkin_name
          // Each selection also makes this check-in current in the shared view model, for anything
          // observing it.
          controller.viewModel.currentCheckIn.value = checkIn
        }
      }
    }.also { this.viewPager?.registerOnPageChangeCallback(it) }

    // The menu is only shown here, never hidden, and only for a non-empty list that is not QnA.
    if (!items.isNullOrEmpty() && !qna) {
      menuButton?.visibility = View.VISIBLE
    }
  }

  fun setUser(user: KIOUser) {
    controller.binding?.apply {
      avatarImageView?.let {
        Glide.with(controller).load(ApiHelper().getUrlWithHeaders(user.profile)).into(it)
      }
    }
    controller.binding?.userNameTextView?.text = user.fullName
    userView?.visibility = View.VISIBLE
  }

  /**
   * When the theme has no accent colour, both buttons keep their existing tint.
   */
  fun setTheme() {
    KIOThemeManager.shared.accentColor()?.let {
      controller.binding?.chatButton?.imageTintList = ColorStateList.valueOf(it)
      menuButton?.imageTintList = ColorStateList.valueOf(it)
    }
  }

  fun showSwipeHint() {
    val showHint = "showSwipeHint"
    // The flag is saved whether or not an activity was available to show the alert, so later calls
    // skip the hint.
    if (DataManager.shared.getSavedString(showHint) != "true") {
      this.controller.activity?.let {
        with(Extensions) {
          it.showAlert(
            null,
            "Use swipe gesture to switch between check ins",
            "Ok",
            { dialog, _ ->
              dialog.dismiss()
            }
          )
        }
      }
      DataManager.shared.saveString("true", showHint)
    }
  }
}

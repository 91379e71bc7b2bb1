/*
 * Looks up the header and list views from the fragment's binding once, at construction. It then
 * sets the header title from a string resource and tints the next, cancel and download controls
 * with the theme manager's accent color. All setup runs in the init block, so the fragment's
 * binding has to exist before a presenter is created.
 */
package com.valterel.kahunas.diet.shoppingList

import android.content.res.ColorStateList
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.KIOThemeManager

class ShoppingListPresenter(controller: ShoppingListFragment) {
    var controller: ShoppingListFragment
    var nextTextView: TextView? = null
    var daysRecyclerView: RecyclerView? = null
    var dataRecyclerView: RecyclerView? = null
    var downloadListBtn: ImageButton? = null
    var cancelTextView:TextView? = null
    var backBtn: ImageButton? = null
    var titleTextView: TextView? = null
    var descriptionTextView: TextView?= null
    var foodAmountTitleContainer: LinearLayout? = null

    init {
        this.controller = controller
        initUI()
        setTitle()
        setTheme()
    }

    private fun initUI() {
        // The binding is nullable here; if it is null, every view field stays null and the title
        // and theme steps do nothing.
        val binding = controller.binding
        titleTextView = binding?.headerView?.headerMainTitle
        cancelTextView = binding?.headerView?.headerCancelBtn
        backBtn = binding?.headerView?.backBtn
        nextTextView = binding?.headerView?.headerNextBtn
        descriptionTextView = binding?.descriptionTxt
        downloadListBtn = binding?.headerView?.headerDownloadListBtn
        daysRecyclerView = binding?.daysRecyclerView
        dataRecyclerView = binding?.foodDataRecyclerView
        foodAmountTitleContainer = binding?.foodAmountTitleContainer
    }

    private fun setTheme() {
        // With no accent color, the controls keep their layout colors.
        KIOThemeManager.shared.accentColor()?.let {
            nextTextView?.setTextColor(it)
            downloadListBtn?.imageTintList=ColorStateList.valueOf(it)
            cancelTextView?.setTextColor(ColorStateList.valueOf(it))
        }
    }

    private fun setTitle() {
        titleTextView?.let {
            // If the fragment has no context, the title text is set to null.
            it.text =
                controller.context?.resources?.getString(R.string.shopping_list_title)
        }
    }
}

/*
 * The constructor sets layout managers and click listeners, then opens the day step. Tapping a day
 * toggles its position in viewModel.selectedDays, and Next builds the list from those days.
 * showStep decides which views show from isNextClicked and the selection.
 */
package com.valterel.kahunas.diet.shoppingList

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R

/**
 * The shopping list's two steps: pick the plan's days, then Next shows the foods of those days
 * with their amounts, which the download button shares as text; back returns to the days.
 */
class ShoppingListProvider(private val controller: ShoppingListFragment, private val viewModel: ShoppingListViewModel) {

    /**
     * Because the flag lives in the companion, every provider instance shares it and it outlives
     * the screen; showDays sets it false, and nextPressed sets it true.
     */
    companion object {
        /** True while the list step shows. */
        var isNextClicked = false
    }

    /**
     * Every view is reached through the presenter and may be null, so each use is a safe call.
     */
    private val presenter = ShoppingListPresenter(controller)

    init {
        presenter.daysRecyclerView?.layoutManager = LinearLayoutManager(controller.context)
        presenter.dataRecyclerView?.layoutManager = LinearLayoutManager(controller.context)
        // Back is left to the activity's dispatcher; backPressed is what returns from the list to
        // the days.
        presenter.backBtn?.setOnClickListener { controller.activity?.onBackPressedDispatcher?.onBackPressed() }
        presenter.nextTextView?.setOnClickListener { nextPressed() }
        presenter.downloadListBtn?.setOnClickListener { shareList() }
        // Runs last, so the listeners and layout managers exist before the days adapter is set.
        showDays()
    }

    /**
     * selectedDays is kept, so earlier picks are still checked on return.
     */
    fun backPressed() = showDays()

    private fun showDays() {
        isNextClicked = false
        presenter.descriptionTextView?.text = controller.getString(R.string.shopping_list_pick_days)
        // Titles are paired with null to fit the two-text rows. remove returns false when the
        // position was not picked, and then it is added, so tapping day 2 twice adds position 1
        // and then removes it.
        presenter.daysRecyclerView?.adapter = RowsAdapter(viewModel.dayTitles().map { it to null }, android.R.layout.simple_list_item_multiple_choice) { position ->
            if (!viewModel.selectedDays.remove(position)) viewModel.selectedDays.add(position)
            // Redraws the checks and shows or hides Next after each toggle.
            showStep()
        }
        showStep()
    }

    private fun nextPressed() {
        // With no day picked, Next does nothing; it is also hidden then.
        if (viewModel.selectedDays.isEmpty()) return
        isNextClicked = true
        presenter.descriptionTextView?.text = viewModel.currentDietPlan?.title
        // No onTap, so the list rows are not clickable.
        presenter.dataRecyclerView?.adapter = RowsAdapter(viewModel.shoppingList(), android.R.layout.simple_list_item_2, null)
        showStep()
    }

    private fun showStep() {
        // A full refresh of the days list, so each row's check follows selectedDays.
        presenter.daysRecyclerView?.adapter?.notifyDataSetChanged()
        // Next shows only on the day step and only once at least one day is picked.
        presenter.nextTextView?.visibility = if (!isNextClicked && viewModel.selectedDays.isNotEmpty()) View.VISIBLE else View.GONE
        presenter.daysRecyclerView?.visibility = if (isNextClicked) View.GONE else View.VISIBLE
        val listVisibility = if (isNextClicked) View.VISIBLE else View.GONE
        presenter.dataRecyclerView?.visibility = listVisibility
        presenter.foodAmountTitleContainer?.visibility = listVisibility
        presenter.downloadListBtn?.visibility = listVisibility
    }

    private fun shareList() {
        // Recomputed from the current selection; for example, food "Rice" with amount "250 g"
        // gives the line "Rice: 250 g".
        val text = viewModel.shoppingList().joinToString("\n") { (food, amount) -> "$food: $amount" }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser offers any app that accepts plain text.
        controller.startActivity(Intent.createChooser(send, controller.getString(R.string.shopping_list_title)))
    }

    /** Rows of one or two texts; with onTap, a checked row per picked day. */
    private inner class RowsAdapter(
        private val rows: List<Pair<String, String?>>,
        private val layout: Int,
        private val onTap: ((Int) -> Unit)?,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * layout is a platform list-item layout, so the holder needs no fields; rows are filled by
         * the platform ids.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = rows[position].first
            // Only simple_list_item_2 has text2; in the multiple-choice layout the lookup is null,
            // and the safe call skips it.
            holder.itemView.findViewById<TextView>(android.R.id.text2)?.text = rows[position].second
            (holder.itemView as? CheckedTextView)?.isChecked = position in viewModel.selectedDays
            // The position is read when the row is tapped, not when it is bound, so the tap
            // toggles the row as it stands then.
            onTap?.let { tap -> holder.itemView.setOnClickListener { tap(holder.bindingAdapterPosition) } }
        }
    }
}

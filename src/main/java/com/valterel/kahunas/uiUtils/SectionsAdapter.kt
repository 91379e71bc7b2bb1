/*
 * Shows sections by title in a RecyclerView and works on its own copy of the list, so reordering
 * never changes a list the caller holds. setIsEditMode switches edit mode, optionally swaps in a
 * new list, then rebinds every row. In edit mode, a touch-down on a row's handle asks the drag
 * listener to start a drag. Each onRowMoved call reorders the copy and sends a fresh copy of the
 * new order to that same listener. Taps and long presses do nothing while edit mode is on.
 */
package com.valterel.kahunas.uiUtils

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.databinding.ItemSectionBinding
import com.valterel.kahunas.supportingFiles.clientFragment.ItemMoveCallback
import com.valterel.kahunas.supportingFiles.clientFragment.ListEditModeListener
import com.valterel.kahunas.supportingFiles.clientFragment.StartDragListener
import java.util.Collections

/**
 * The dashboard's list of sections. Outside edit mode a tap opens the section and a long press
 * asks for edit mode; in edit mode each row shows a handle that starts a drag, and every move
 * reports the new order.
 */
class SectionsAdapter(
    sections: ArrayList<Section>,
    private val onSectionClick: (Section) -> Unit,
) : RecyclerView.Adapter<SectionsAdapter.ViewHolder>(), ItemMoveCallback.ItemTouchHelperContract {

    class ViewHolder(val binding: ItemSectionBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Copied again on each non-null list given to setIsEditMode, so swaps made in onRowMoved stay
     * inside the adapter.
     */
    private var sections = ArrayList(sections)
    private var editModeListener: ListEditModeListener? = null
    private var dragListener: StartDragListener? = null

    var isEditMode = false
        private set

    fun setEditModeListener(listener: ListEditModeListener) {
        editModeListener = listener
    }

    fun setDragListener(listener: StartDragListener) {
        dragListener = listener
    }

    /** Switches edit mode and shows the given list (the current one when list is null). */
    @SuppressLint("NotifyDataSetChanged")
    fun setIsEditMode(isEditMode: Boolean, list: ArrayList<Section>?) {
        this.isEditMode = isEditMode
        list?.let { sections = ArrayList(it) }
        // Every row is rebound because both the handle's visibility and what a tap does depend on
        // isEditMode.
        notifyDataSetChanged()
    }

    override fun getItemCount() = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val section = sections[position]
        holder.binding.sectionTitle.text = section.title
        holder.binding.sectionDragHandle.visibility = if (isEditMode) View.VISIBLE else View.GONE
        holder.binding.root.setOnClickListener {
            if (!isEditMode) onSectionClick(section)
        }
        holder.binding.root.setOnLongClickListener {
            if (!isEditMode) editModeListener?.onRequestEnableEditMode()
            // Returns true, also in edit mode, so the long press is consumed and no click follows
            // it.
            true
        }
        holder.binding.sectionDragHandle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) dragListener?.requestDrag(holder)
            // Returns false so the touch still reaches the view's other handlers; only the down
            // event requests a drag.
            false
        }
    }

    /**
     * Moves one row by swapping it step by step with its neighbour, which shifts the rows in
     * between by one; e.g. from 1 to 3 on [A, B, C, D] swaps (1,2) then (2,3), giving [A, C, D,
     * B].
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) Collections.swap(sections, i, i + 1)
        } else {
            for (i in fromPosition downTo toPosition + 1) Collections.swap(sections, i, i - 1)
        }
        notifyItemMoved(fromPosition, toPosition)
        // Sends a copy, so the listener can keep it while later moves go on changing this
        // adapter's list.
        dragListener?.onListChanged(ArrayList(sections))
    }
}

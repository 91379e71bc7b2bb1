// Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter), not the
// real library: a RecyclerView adapter that lays its sections one after another, each a header row (when it has
// one) and its items.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_HEADER = 0
        /**
         * Item rows are 1 here; the library numbers them 2, after a footer type at 1.
         */
        const val VIEW_TYPE_ITEM_LOADED = 1

        /** Each section has its own pair of view types, so sections with other layouts never share holders. */
        private const val VIEW_TYPES_PER_SECTION = 2
    }

    private val sections = ArrayList<Section>()

    /**
     * Returns nothing here; the library's addSection returns a generated tag.
     */
    fun addSection(section: Section) {
        sections.add(section)
    }

    override fun getItemCount(): Int = sections.sumOf { it.getSectionItemsTotal() }

    override fun getItemViewType(position: Int): Int {
        val (sectionIndex, positionInSection) = locate(position)
        val kind = if (sections[sectionIndex].hasHeader() && positionInSection == 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM_LOADED
        return sectionIndex * VIEW_TYPES_PER_SECTION + kind
    }

    /** The kind of row at the position: VIEW_TYPE_HEADER or VIEW_TYPE_ITEM_LOADED. */
    fun getSectionItemViewType(position: Int): Int = getItemViewType(position) % VIEW_TYPES_PER_SECTION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / VIEW_TYPES_PER_SECTION]
        val isHeader = viewType % VIEW_TYPES_PER_SECTION == VIEW_TYPE_HEADER
        val layout = if (isHeader) section.headerResourceId!! else section.itemResourceId
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (isHeader) section.getHeaderViewHolder(view) else section.getItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (sectionIndex, positionInSection) = locate(position)
        val section = sections[sectionIndex]
        when {
            !section.hasHeader() -> section.onBindItemViewHolder(holder, positionInSection)
            positionInSection == 0 -> section.onBindHeaderViewHolder(holder)
            else -> section.onBindItemViewHolder(holder, positionInSection - 1)
        }
    }

    /** The index of the section holding the adapter position, and the position within that section. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { index, section ->
            val total = section.getSectionItemsTotal()
            if (position < start + total) return index to position - start
            start += total
        }
        throw IndexOutOfBoundsException("No row at $position of $itemCount")
    }
}

// Stand-in for the SectionedRecyclerViewAdapter library's Section (io.github.luizgrp.sectionedrecyclerviewadapter),
// not the real library: a run of items, with a header row when its parameters name a header layout.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Section(sectionParameters: SectionParameters) {
    val itemResourceId: Int = sectionParameters.itemResourceId
    val headerResourceId: Int? = sectionParameters.headerResourceId

    /** A section that is not visible takes no rows. */
    var isVisible = true

    fun hasHeader(): Boolean = headerResourceId != null

    /** Rows the section takes in the adapter: its header and its items. */
    fun getSectionItemsTotal(): Int = if (!isVisible) 0 else getContentItemsTotal() + if (hasHeader()) 1 else 0

    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    /**
     * Gives a plain holder; the library's default throws UnsupportedOperationException.
     */
    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) = Unit
}

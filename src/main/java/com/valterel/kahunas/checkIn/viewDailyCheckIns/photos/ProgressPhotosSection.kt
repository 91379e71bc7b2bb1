/*
 * Binds one date group of progress photos into a SectionedRecyclerViewAdapter: the header row
 * shows the group's date and each item row loads one photo URL with Glide. The section keeps its
 * own set of selected positions. Compare mode and the clearing flag are shared state on
 * ProgressPhotosProvider, read each time a row is bound or tapped.
 */
package com.valterel.kahunas.checkIn.viewDailyCheckIns.photos

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.ItemProgressPhotoBinding
import com.valterel.kahunas.supportingFiles.model.KIOProgressPhotosSubList
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

/**
 * The photos of one check-in under its date. In compare mode (ProgressPhotosProvider.isSelectionMode)
 * a tapped photo is marked and handed to the listener; the marks go when clearSelection is set.
 */
class ProgressPhotosSection(
    private val list: KIOProgressPhotosSubList,
    private val listener: ProgressPhotosComparisonListener
) : Section(
    SectionParameters.builder().itemResourceId(R.layout.item_progress_photo)
        .headerResourceId(R.layout.item_progress_photos_header).build()
) {
    /**
     * Holds positions within this section's photo list, not URLs.
     */
    private val selected = HashSet<Int>()
    private var onDeleteAction: ((Any?, Any?) -> Unit)? = null

    /** What runs once a photo of the section is deleted. */
    fun setOnDeleteAction(action: (Any?, Any?) -> Unit) {
        onDeleteAction = action
    }

    override fun getContentItemsTotal(): Int = list.photos?.size ?: 0

    /**
     * The holder keeps no state, because onBindItemViewHolder binds the views again from itemView
     * on every bind.
     */
    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        (holder.itemView as TextView).text = list.date
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val binding = ItemProgressPhotoBinding.bind(holder.itemView)
        val url = list.photos?.getOrNull(position) ?: return
        // Any bind while clearSelection is set, or while compare mode is off, drops every mark, so
        // rows rebound after leaving compare mode show none.
        if (ProgressPhotosProvider.clearSelection || !ProgressPhotosProvider.isSelectionMode) selected.clear()
        binding.selectedView.visibility = if (position in selected) View.VISIBLE else View.GONE
        Glide.with(binding.photoImageView).load(ApiHelper().getUrlWithHeaders(url)).into(binding.photoImageView)
        holder.itemView.setOnClickListener {
            // Outside compare mode a tap does nothing. A photo tapped twice stays in the set once,
            // but the listener hears of it on every tap.
            if (!ProgressPhotosProvider.isSelectionMode) return@setOnClickListener
            selected.add(position)
            binding.selectedView.visibility = View.VISIBLE
            listener.onPhotoSelectedForComparison(url)
        }
    }
}

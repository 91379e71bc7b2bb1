/*
 * Fills a sectioned photo grid with one section per group returned by the progress-photos API, and
 * handles picking two photos to compare side by side. The constructor wires the compare button and
 * the grid layout first, then starts the network load. Tapping compare turns selection mode on or
 * off and clears any pending pick. Sections report picks back through
 * onPhotoSelectedForComparison, which collects URLs until it has two and then opens the compare
 * dialog. Selection flags sit in the companion object, so every instance shares them.
 */
package com.valterel.kahunas.checkIn.viewDailyCheckIns.photos

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.checkIn.PhotoCompareDialog
import com.valterel.kahunas.supportingFiles.model.KIOProgressPhotos
import com.valterel.kahunas.supportingFiles.model.KIOProgressPhotosSubList
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class ProgressPhotosProvider(var controller: ProgressPhotosFragment, var viewModel: ProgressPhotosViewModel): ProgressPhotosComparisonListener {

    companion object {
        /**
         * This is set true once a pair is complete, so the grid can drop its highlights. It goes
         * back to false at the start of the next pick.
         */
        var clearSelection: Boolean = false
        var isSelectionMode: Boolean = false
    }

    private val TAG = this::class.java.simpleName
    /**
     * Holds the URLs picked in the current comparison. It never keeps more than two, because it is
     * cleared once it reaches two.
     */
    private var selectedItems: ArrayList<String> = ArrayList()
    var presenter: ProgressPhotosPresenter? = ProgressPhotosPresenter(controller)

    init {
        initTargets()
        loadData()
    }

    /*
     // Targets Init & Config
        */
    private fun initTargets() {
        // init compare button
        presenter?.compareButton?.setOnClickListener {
            // toggle selection mode
            isSelectionMode = !isSelectionMode
            // A pick from an earlier comparing mode is dropped.
            selectedItems.clear()

            // update cells display
            presenter?.recyclerViewAdapter?.notifyDataSetChanged()

            // update button title
            if (isSelectionMode) presenter?.compareButton?.text = controller.context?.getString(R.string.check_in_comparing)
            else presenter?.compareButton?.text = controller.context?.getString(R.string.check_in_compare)
        }

        // set adapter & layout for the recycler-view
        val adapter: SectionedRecyclerViewAdapter? = presenter?.recyclerViewAdapter
        // Four columns. Loaded photo items take one column each, and every other view type
        // (headers, for example) spans all four, so each section starts on its own row.
        val layoutManager = GridLayoutManager(controller.context, 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (adapter?.getSectionItemViewType(position)) {
                    SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM_LOADED -> return 1
                    else -> return 4
                }
            }
        }

        presenter?.recyclerView?.layoutManager = layoutManager
        presenter?.recyclerView?.adapter = adapter
    }

    /*
    // Data Handler
       */
    private fun loadData() {
        // Shows the normal state before the request. Only an empty or null result later switches
        // to the no-photos view.
        presenter?.noPhotosView?.visibility = View.GONE
        presenter?.compareButton?.visibility = View.VISIBLE

        // Without a current user or a uuid, no request is made and the views keep the state set
        // above.
        viewModel.currentUser.value?.let { user ->
            user.uuid?.let { userId ->
                ApiClient.getClientProgressPhotos(userId, object : ApiHelper.ApiRequestCallback {

                    // On Success
                    override fun onResponse(response: ApiResponse?) {
                        //  extract response results
                        val photos : KIOProgressPhotos? = Gson().fromJson(response?.data, KIOProgressPhotos::class.java)
                        // Each group from the response becomes its own section, with this provider
                        // as the comparison listener.
                        photos?.forEach { photosList: KIOProgressPhotosSubList ->
                            val section = ProgressPhotosSection(photosList,  this@ProgressPhotosProvider)
                            // refresh the list after a photo is deleted
                            section.setOnDeleteAction { _, _ ->
                                presenter?.recyclerViewAdapter?.notifyDataSetChanged()
                            }
                            // Sections are appended to whatever the adapter already holds.
                            presenter?.recyclerViewAdapter?.addSection(section)
                        }

                        // reset selection mode
                        isSelectionMode = false
                        presenter?.recyclerViewAdapter?.notifyDataSetChanged()

                        // handle empty results list case
                        if (photos == null || photos.isEmpty()) {
                            // update button visibility
                            presenter?.noPhotosView?.visibility = View.VISIBLE
                            presenter?.compareButton?.visibility = View.GONE
                        }
                    }

                    // On Failure
                    override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                        // Errors are shown only while the fragment is still attached to an
                        // activity.
                        controller.activity?.let { Extensions.showFailureMessage(it, message) }
                    }

                })
            }
        }
    }

    /*
    // Progress Photos Session Pick Listener
       */
    override fun onPhotoSelectedForComparison(imageUrl: String) {
        selectedItems.add(imageUrl)
        clearSelection = false

        // The dialog opens on the second pick. For example, picking A and then B gives [A, B]: the
        // flag is set, the cells refresh, the dialog gets the list, and the list is emptied for
        // the next pair.
        if (selectedItems.size == 2) {
            clearSelection = true
            presenter?.recyclerViewAdapter?.notifyDataSetChanged()

            // show comparison dialog
            PhotoCompareDialog(controller.requireContext()).also {
                it.initPhotosList(selectedItems)
                it.show()
            }
            selectedItems.clear()
        }
    }

}

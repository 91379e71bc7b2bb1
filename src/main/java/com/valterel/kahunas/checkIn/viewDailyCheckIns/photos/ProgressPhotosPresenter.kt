package com.valterel.kahunas.checkIn.viewDailyCheckIns.photos

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

/** The views of the progress photos screen and the adapter of its sections. */
class ProgressPhotosPresenter(controller: ProgressPhotosFragment) {
    /**
     * Each view is read once, when the presenter is built; all stay null if the fragment's binding
     * is null then.
     */
    var compareButton: TextView? = controller.binding?.compareButton
    var recyclerView: RecyclerView? = controller.binding?.photosRecyclerView
    var noPhotosView: View? = controller.binding?.noPhotosTextView
    var recyclerViewAdapter: SectionedRecyclerViewAdapter? = SectionedRecyclerViewAdapter()
}

package com.valterel.kahunas.supportingFiles.clientFragment

import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.uiUtils.Section

/** Told by the sections list when a row's handle is pressed and when the order changed. */
interface StartDragListener {
    fun requestDrag(viewHolder: RecyclerView.ViewHolder)

    fun onListChanged(list: ArrayList<Section>)
}

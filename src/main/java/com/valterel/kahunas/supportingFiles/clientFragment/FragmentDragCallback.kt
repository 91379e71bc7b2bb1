package com.valterel.kahunas.supportingFiles.clientFragment

/** Receives the day, as JSON, that a reorder screen hands back after its exercises were dragged. */
interface FragmentDragCallback {
    fun onGotDragData(currentDay: String?)
}

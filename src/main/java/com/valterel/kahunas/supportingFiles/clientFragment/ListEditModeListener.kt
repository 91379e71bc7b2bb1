package com.valterel.kahunas.supportingFiles.clientFragment

/** Told by the sections list when the user asks to rearrange it. */
interface ListEditModeListener {
    fun onRequestEnableEditMode()
}

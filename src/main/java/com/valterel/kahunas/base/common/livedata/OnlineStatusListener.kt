package com.valterel.kahunas.base.common.livedata

/** Hears ConnectionLiveData's network changes. */
interface OnlineStatusListener {
    /**
     * Both are callbacks returning nothing, not queries, despite the names.
     */
    fun isOnline()
    fun isOffline()
}

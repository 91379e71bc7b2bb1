// Stand-in for the Stream Chat SDK's Event and EventObserver (io.getstream.chat.android.state.utils), not the
// real library: a LiveData value that is handled once.
package io.getstream.chat.android.state.utils

import androidx.lifecycle.Observer

open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    /** The content the first time; null once it was handled. */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content
}

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(value: Event<T>) {
        value.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}

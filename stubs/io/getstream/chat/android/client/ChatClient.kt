// Stand-in for the Stream Chat SDK's ChatClient (io.getstream.chat.android.client), not the real library.
// No chat service is reached: users, channels, messages and read marks live in this process's memory
// (InMemoryChat), and every connected user of the process shares them.
package io.getstream.chat.android.client

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.getstream.chat.android.client.channel.ChannelClient
import io.getstream.chat.android.models.ConnectionData
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.models.User
import io.getstream.result.Result
import io.getstream.result.call.Call
import java.util.UUID

class ChatClient private constructor(val apiKey: String, val appContext: Context) {

    class Builder(private val apiKey: String, private val appContext: Context) {
        /** Makes the client that instance() answers from now on, with an empty store. */
        fun build(): ChatClient = ChatClient(apiKey, appContext.applicationContext ?: appContext).also { current = it }
    }

    companion object {
        @Volatile
        private var current: ChatClient? = null

        /** Whether Builder.build() has made the client yet. */
        @JvmStatic
        val isInitialized: Boolean get() = current != null

        @JvmStatic
        fun instance(): ChatClient =
            current ?: throw IllegalStateException("ChatClient.Builder.build() must be called before ChatClient.instance()")
    }

    internal val store = InMemoryChat()

    private val changeCount = MutableLiveData(0)

    /** Changes each time the store or the connection changes; the stand-in views refresh on it. */
    internal val changes: LiveData<Int> get() = changeCount

    @Volatile
    private var currentUserId: String? = null

    @Volatile
    private var connected = false

    fun connectUser(user: User, token: String): Call<ConnectionData> = StandInCall {
        val connectedId = currentUserId
        if (connectedId != null && connectedId != user.id) {
            failure("User $connectedId is connected; disconnect before connecting ${user.id}")
        } else if (user.id.isEmpty()) {
            failure("The user has no id")
        } else {
            store.putUser(user)
            currentUserId = user.id
            connected = true
            notifyChanged()
            Result.Success(ConnectionData(user, UUID.randomUUID().toString()))
        }
    }

    /**
     * flushPersistence is ignored here, because this stub keeps no offline data to flush, unlike
     * the SDK.
     */
    fun disconnect(flushPersistence: Boolean): Call<Unit> = StandInCall {
        currentUserId = null
        connected = false
        notifyChanged()
        Result.Success(Unit)
    }

    fun isSocketConnected(): Boolean = connected

    /** The same, read as a property. */
    val isSocketConnected: Boolean @JvmName("socketConnected") get() = connected

    /** The connected user, with the unread counts of their channels and threads. */
    fun getCurrentUser(): User? = currentUserId?.let { store.withUnreadCounts(store.user(it), connected) }

    fun channel(channelType: String, channelId: String): ChannelClient = ChannelClient(channelType, channelId, this)

    fun channel(cid: String): ChannelClient = cid.split(":", limit = 2).let { ChannelClient(it[0], it.getOrElse(1) { "" }, this) }

    /** Messages holding the query in the connected user's channels (or in the one channel cid), oldest first. */
    fun searchMessages(query: String, cid: String? = null, offset: Int = 0, limit: Int = 30): Call<List<Message>> = StandInCall {
        val userId = currentUserId
        if (userId == null) failure("No user is connected") else Result.Success(store.search(userId, query, cid).drop(offset).take(limit))
    }

    fun markThreadRead(channelType: String, channelId: String, threadId: String): Call<Unit> = StandInCall {
        withUser { userId ->
            if (store.markRead(userId, "thread:$threadId")) notifyChanged()
            Result.Success(Unit)
        }
    }

    internal fun <T : Any> withUser(work: (String) -> Result<T>): Result<T> =
        currentUserId?.let(work) ?: failure("No user is connected")

    internal fun notifyChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            changeCount.value = (changeCount.value ?: 0) + 1
        } else {
            changeCount.postValue((changeCount.value ?: 0) + 1)
        }
    }
}

// Part of the stand-in for the Stream Chat SDK (io.getstream.chat.android.client), not the real library:
// the in-memory store that takes the chat service's place (users, channels, messages, read marks), and the
// Call that runs one store operation.
package io.getstream.chat.android.client

import android.os.Handler
import android.os.Looper
import io.getstream.chat.android.models.Channel
import io.getstream.chat.android.models.Member
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.models.Thread
import io.getstream.chat.android.models.User
import io.getstream.result.Error
import io.getstream.result.Result
import io.getstream.result.call.Call
import java.util.Date
import java.util.UUID

internal class InMemoryChat {

    private class StoredChannel(
        val type: String,
        val id: String,
        val memberIds: List<String>,
        val extraData: Map<String, Any>,
        val createdBy: String,
        val createdAt: Date,
    ) {
        val cid get() = "$type:$id"
    }

    private val users = LinkedHashMap<String, User>()
    private val channels = LinkedHashMap<String, StoredChannel>()

    /** Every message in sending order; a message's index is its place in that order. */
    private val messages = ArrayList<Message>()

    /** "userId|cid" or "userId|thread:parentId" -> how many messages had been sent when that user last read it. */
    private val readMarks = HashMap<String, Int>()

    @Synchronized
    fun putUser(user: User) {
        users[user.id] = user
    }

    @Synchronized
    fun user(id: String): User = users[id] ?: User(id = id)

    /**
     * The channel of that type and id; with an empty id, the channel of that type whose members are exactly
     * these, so two people always share one direct channel. Made when it does not exist yet.
     */
    @Synchronized
    fun getOrCreateChannel(type: String, id: String, memberIds: List<String>, extraData: Map<String, Any>, creatorId: String): Channel {
        val members = (memberIds + creatorId).filter { it.isNotEmpty() }.distinct()
        val existing = if (id.isEmpty()) {
            channels.values.firstOrNull { it.type == type && it.memberIds.toSet() == members.toSet() }
        } else {
            channels["$type:$id"]
        }
        val stored = existing ?: StoredChannel(
            type,
            id.ifEmpty { "!members-" + UUID.nameUUIDFromBytes(members.sorted().joinToString(",").toByteArray()) },
            members,
            extraData,
            creatorId,
            Date(),
        ).also { channels[it.cid] = it }
        return toChannel(stored, creatorId)
    }

    @Synchronized
    fun channel(cid: String, userId: String): Channel? = channels[cid]?.let { toChannel(it, userId) }

    /** The user's channels, the one with the latest message first. */
    @Synchronized
    fun channelsOf(userId: String): List<Channel> = channels.values
        .filter { userId in it.memberIds }
        .sortedByDescending { stored -> messages.indexOfLast { it.cid == stored.cid } }
        .map { toChannel(it, userId) }

    @Synchronized
    fun isMember(cid: String, userId: String): Boolean = channels[cid]?.memberIds?.contains(userId) == true

    @Synchronized
    fun addMessage(message: Message): Message {
        val stored = message.copy(
            id = message.id.ifEmpty { UUID.randomUUID().toString() },
            createdAt = message.createdAt ?: Date(),
        )
        messages.add(stored)
        // The sender has read everything up to their own message.
        markRead(stored.user.id, readKey(stored))
        return withReplyCount(stored)
    }

    @Synchronized
    fun message(id: String): Message? = messages.firstOrNull { it.id == id }?.let { withReplyCount(it) }

    /** The channel's messages outside threads, or, with a parent id, the parent followed by its replies. */
    @Synchronized
    fun messagesOf(cid: String, parentId: String?): List<Message> = if (parentId == null) {
        messages.filter { it.cid == cid && it.parentId == null }.map { withReplyCount(it) }
    } else {
        messages.filter { it.id == parentId || it.parentId == parentId }.map { withReplyCount(it) }
    }

    /** Marks all that was sent so far as read by the user; false when nothing was unread. */
    @Synchronized
    fun markRead(userId: String, key: String): Boolean {
        val before = readMarks["$userId|$key"]
        readMarks["$userId|$key"] = messages.size
        return before != messages.size
    }

    /** Whether every other member of the message's channel has read it. */
    @Synchronized
    fun isReadByOthers(message: Message): Boolean {
        val index = messages.indexOfFirst { it.id == message.id }
        val others = channels[message.cid]?.memberIds?.filter { it != message.user.id } ?: return false
        return index >= 0 && others.isNotEmpty() && others.all { (readMarks["$it|${readKey(message)}"] ?: 0) > index }
    }

    @Synchronized
    fun threadsOf(userId: String): List<Thread> {
        val cids = channels.values.filter { userId in it.memberIds }.map { it.cid }.toSet()
        return messages.filter { it.parentId == null && it.cid in cids }
            .map { parent -> parent to messages.filter { it.parentId == parent.id } }
            .filter { (_, replies) -> replies.isNotEmpty() }
            .sortedByDescending { (_, replies) -> messages.indexOf(replies.last()) }
            .map { (parent, replies) ->
                Thread(parent.id, withReplyCount(parent), parent.cid, replies, unread(userId, "thread:${parent.id}") { it.parentId == parent.id })
            }
    }

    /** The user with the unread counts of their channels and threads. */
    @Synchronized
    fun withUnreadCounts(user: User, online: Boolean): User {
        val unreadByChannel = channels.values.filter { user.id in it.memberIds }.map { stored ->
            unread(user.id, stored.cid) { it.cid == stored.cid && it.parentId == null }
        }
        return user.copy(
            online = online,
            totalUnreadCount = unreadByChannel.sum(),
            unreadChannels = unreadByChannel.count { it > 0 },
            unreadThreads = threadsOf(user.id).count { it.unreadCount > 0 },
        )
    }

    /** The user's channels' messages whose text holds the query, oldest first. */
    @Synchronized
    fun search(userId: String, query: String, cid: String?): List<Message> = messages
        .filter { (cid == null || it.cid == cid) && isMember(it.cid, userId) && it.text.contains(query, ignoreCase = true) }
        .map { withReplyCount(it) }

    private fun readKey(message: Message) = message.parentId?.let { "thread:$it" } ?: message.cid

    private fun unread(userId: String, key: String, counts: (Message) -> Boolean): Int {
        val mark = readMarks["$userId|$key"] ?: 0
        return messages.withIndex().count { (index, message) -> index >= mark && message.user.id != userId && counts(message) }
    }

    private fun withReplyCount(message: Message) =
        message.copy(replyCount = messages.count { it.parentId == message.id }, user = user(message.user.id))

    private fun toChannel(stored: StoredChannel, userId: String): Channel {
        val members = stored.memberIds.map { Member(user(it)) }
        val topLevel = messagesOf(stored.cid, null)
        val named = stored.extraData["name"] as? String
        return Channel(
            id = stored.id,
            type = stored.type,
            name = named ?: members.filter { it.user.id != userId }.joinToString { it.user.name.ifEmpty { it.user.id } },
            image = stored.extraData["image"] as? String ?: "",
            members = members,
            messages = topLevel,
            unreadCount = unread(userId, stored.cid) { it.cid == stored.cid && it.parentId == null },
            createdBy = user(stored.createdBy),
            createdAt = stored.createdAt,
            lastMessageAt = topLevel.lastOrNull()?.createdAt,
            extraData = stored.extraData,
        )
    }
}

/**
 * A call that runs its work when executed or enqueued; enqueued results are handed over later on the main thread,
 * never inside enqueue itself.
 */
internal class StandInCall<T : Any>(private val work: () -> Result<T>) : Call<T> {
    @Volatile
    private var canceled = false

    override fun execute(): Result<T> = if (canceled) Call.callCanceledError() else work()

    override fun enqueue(callback: Call.Callback<T>) {
        // The work runs on the calling thread during enqueue, unlike the SDK, which runs calls off
        // the caller; only the callback waits for the main thread.
        val result = execute()
        Handler(Looper.getMainLooper()).post { if (!canceled) callback.onResult(result) }
    }

    override fun enqueue() {
        execute()
    }

    override suspend fun await(): Result<T> = execute()

    override fun cancel() {
        canceled = true
    }
}

internal fun <T : Any> failure(message: String): Result<T> = Result.Failure(Error.GenericError(message))

// Stand-in for the Stream Chat SDK's ChannelClient (io.getstream.chat.android.client.channel), not the real
// library: one channel's operations on the stand-in ChatClient's in-memory store, as the connected user.
package io.getstream.chat.android.client.channel

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.StandInCall
import io.getstream.chat.android.client.failure
import io.getstream.chat.android.models.Channel
import io.getstream.chat.android.models.Message
import io.getstream.result.Result
import io.getstream.result.call.Call

class ChannelClient internal constructor(
    val channelType: String,
    val channelId: String,
    private val client: ChatClient,
) {
    val cid: String get() = "$channelType:$channelId"

    /**
     * Makes the channel with these members and the connected user, or answers the existing one. With an empty
     * channel id, the channel is the one of this type whose members are exactly these.
     */
    fun create(memberIds: List<String>, extraData: Map<String, Any>): Call<Channel> = StandInCall {
        // This runs on the in-memory store and sends no request, unlike the SDK, whose create goes
        // to the Stream server.
        client.withUser { userId ->
            val channel = client.store.getOrCreateChannel(channelType, channelId, memberIds, extraData, userId)
            client.notifyChanged()
            Result.Success(channel)
        }
    }

    /** The channel with its messages, for a member. */
    fun watch(): Call<Channel> = StandInCall {
        client.withUser { userId ->
            val channel = client.store.channel(cid, userId)
            when {
                channel == null -> failure("Channel $cid does not exist")
                !client.store.isMember(cid, userId) -> failure("$userId is not a member of $cid")
                else -> Result.Success(channel)
            }
        }
    }

    /** Sends the message as the connected user, in this channel (in a thread when parentId is set). */
    fun sendMessage(message: Message): Call<Message> = StandInCall {
        client.withUser { userId ->
            if (!client.store.isMember(cid, userId)) {
                failure("$userId is not a member of $cid")
            } else {
                val sent = client.store.addMessage(message.copy(cid = cid, user = client.store.user(userId)))
                client.notifyChanged()
                Result.Success(sent)
            }
        }
    }

    /** Marks the channel's messages as read by the connected user. */
    fun markRead(): Call<Unit> = StandInCall {
        client.withUser { userId ->
            if (client.store.markRead(userId, cid)) client.notifyChanged()
            Result.Success(Unit)
        }
    }
}

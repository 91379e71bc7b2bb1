/*
 * Packs a channel id, an optional user id, two flags and five optional strings into an Android
 * Parcel and rebuilds them from it. writeToParcel and CREATOR.createFromParcel must handle the
 * fields in the same order, because a Parcel is read back strictly in sequence.
 */
package com.valterel.kahunas.chat.newChat.data

import android.os.Parcel
import android.os.Parcelable

data class MessageListParams(
    var cid: String,
    val userUuid: String?,
    val shallUseBackStack: Boolean = false,
    val isCheckInReply: Boolean = false,
    val replyCheckInDate: String? = null,
    val replyCheckInMessage: String? = null,
    val replyCheckInMessageType: String? = null,
    val replyCheckInMessageId: String? = null,
    val parentMessageId: String? = null
) : Parcelable {
    /**
     * Returning 0 reports that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Reads in createFromParcel mirror this order; moving one write shifts every later read.
        dest.writeString(cid)
        dest.writeString(userUuid)
        // Booleans travel as ints, 1 for true and 0 for false, and are read back as != 0.
        dest.writeInt(if (shallUseBackStack) 1 else 0)
        dest.writeInt(if (isCheckInReply) 1 else 0)
        dest.writeString(replyCheckInDate)
        dest.writeString(replyCheckInMessage)
        dest.writeString(replyCheckInMessageType)
        dest.writeString(replyCheckInMessageId)
        dest.writeString(parentMessageId)
    }

    companion object CREATOR : Parcelable.Creator<MessageListParams> {
        override fun createFromParcel(parcel: Parcel): MessageListParams {
            // cid is non-null in the constructor, so a null string read here throws
            // NullPointerException.
            val cid = parcel.readString()!!
            val userUuid = parcel.readString()
            val shallUseBackStack = parcel.readInt() != 0
            val isCheckInReply = parcel.readInt() != 0
            val replyCheckInDate = parcel.readString()
            val replyCheckInMessage = parcel.readString()
            val replyCheckInMessageType = parcel.readString()
            val replyCheckInMessageId = parcel.readString()
            val parentMessageId = parcel.readString()

            return MessageListParams(
                cid,
                userUuid,
                shallUseBackStack,
                isCheckInReply,
                replyCheckInDate,
                replyCheckInMessage,
                replyCheckInMessageType,
                replyCheckInMessageId,
                parentMessageId
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<MessageListParams?> {
            return arrayOfNulls(size)
        }
    }
}

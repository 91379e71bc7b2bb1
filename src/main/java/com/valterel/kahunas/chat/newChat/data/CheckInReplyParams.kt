package com.valterel.kahunas.chat.newChat.data

import android.os.Parcel
import android.os.Parcelable

/** The check-in a chat reply points at, handed to the check-in preview as "checkin_data". */
data class CheckInReplyParams(val currentCheckInUUID: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the uuid is written; createFromParcel must read fields in the same order.
        dest.writeString(currentCheckInUUID)
    }

    /**
     * The companion is named CREATOR so that it becomes the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<CheckInReplyParams> {
        override fun createFromParcel(parcel: Parcel) = CheckInReplyParams(parcel.readString())

        override fun newArray(size: Int): Array<CheckInReplyParams?> = arrayOfNulls(size)
    }
}

/*
 * Holds one check-in slot and lets Android pass it between components as a Parcel. The four fields
 * are written and read back in the same fixed order.
 */
package com.valterel.kahunas.supportingFiles.model

import android.os.Parcel
import android.os.Parcelable

data class CheckIn(
        val day_of_week: String,
        val date: String,
        val timestamp_utc: Long,
        val missed: Boolean
): Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null string here throws
     * through the !! assertions.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(day_of_week)
        parcel.writeString(date)
        parcel.writeLong(timestamp_utc)
        // missed is stored as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (missed) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CheckIn> {
        override fun createFromParcel(parcel: Parcel): CheckIn {
            return CheckIn(parcel)
        }

        override fun newArray(size: Int): Array<CheckIn?> {
            return arrayOfNulls(size)
        }
    }
}

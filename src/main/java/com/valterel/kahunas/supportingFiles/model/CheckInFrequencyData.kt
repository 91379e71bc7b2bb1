/*
 * Groups the last check-in with lists of past and upcoming check-ins and parcels them with
 * explicit null markers. Each nullable field is written as a 0/1 flag followed by its content, and
 * the parcel constructor reads each flag and its content back in the same order. Each item uses
 * CheckIn's own parcel format, and lists are written as flag, size, then items.
 */
package com.valterel.kahunas.supportingFiles.model

import android.os.Parcel
import android.os.Parcelable

data class CheckInFrequencyData(
        val last_checkin: CheckIn? = null,
        val past: List<CheckIn>? = null,
        val upcoming: List<CheckIn>? = null
        ): Parcelable {
    /**
     * Field order is last_checkin, past, upcoming. Changing it here or in writeToParcel alone
     * misreads every later value.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else CheckIn.CREATOR.createFromParcel(parcel),
        readCheckIns(parcel),
        readCheckIns(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (last_checkin == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            last_checkin.writeToParcel(parcel, flags)
        }
        writeCheckIns(parcel, past, flags)
        writeCheckIns(parcel, upcoming, flags)
    }

    // Writes a presence flag, then the size and each item without per-item flags
    private fun writeCheckIns(parcel: Parcel, list: List<CheckIn>?, flags: Int) {
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (checkIn in list) {
                checkIn.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CheckInFrequencyData> {
        override fun createFromParcel(parcel: Parcel): CheckInFrequencyData {
            return CheckInFrequencyData(parcel)
        }

        override fun newArray(size: Int): Array<CheckInFrequencyData?> {
            return arrayOfNulls(size)
        }

        /**
         * Reverses writeCheckIns. A 0 flag yields null. A flag of 1 with size 2 reads two
         * CheckIns, and size 0 gives an empty list rather than null.
         */
        private fun readCheckIns(parcel: Parcel): List<CheckIn>? {
            if (parcel.readInt() == 0) {
                return null
            }
            val size = parcel.readInt()
            val list = ArrayList<CheckIn>(size)
            for (index in 0 until size) {
                list.add(CheckIn.CREATOR.createFromParcel(parcel))
            }
            return list
        }
    }

}

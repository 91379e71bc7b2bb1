/*
 * Writes CheckInFrequencyData into a Parcel and reads it back through CREATOR, checking that null
 * and empty lists stay distinct and that check-ins return in order.
 */
package com.valterel.kahunas.supportingFiles.model

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckInFrequencyDataTest {

    private fun throughParcel(data: CheckInFrequencyData): CheckInFrequencyData {
        val parcel = Parcel.obtain()
        try {
            data.writeToParcel(parcel, 0)
            // Rewinds to the start, since reading begins at the current position, which is after
            // the written data.
            parcel.setDataPosition(0)
            return CheckInFrequencyData.CREATOR.createFromParcel(parcel)
        } finally {
            // Recycling in finally returns the parcel to the pool even if reading throws.
            parcel.recycle()
        }
    }

    @Test
    fun aNullListStaysNullAndAnEmptyOneStaysEmpty() {
        val read = throughParcel(CheckInFrequencyData(null, null, emptyList()))
        assertNull(read.last_checkin)
        assertNull(read.past)
        assertEquals(emptyList<CheckIn>(), read.upcoming)
    }

    @Test
    fun checkInsComeBackInOrder() {
        val monday = CheckIn("Monday", "2024-03-04", 1709510400L, missed = true)
        val friday = CheckIn("Friday", "2024-03-08", 1709856000L, missed = false)
        val data = CheckInFrequencyData(friday, listOf(monday, friday), listOf(friday))
        assertEquals(data, throughParcel(data))
    }
}

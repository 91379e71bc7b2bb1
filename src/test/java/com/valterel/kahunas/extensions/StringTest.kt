/*
 * Pins the app's number-formatting string extensions, with Robolectric supplying the Context that
 * the resource-backed ones need. Values that are not numbers, and null, show as a hyphen. The
 * short-string helpers keep one or two decimal places and drop trailing zeros.
 */
package com.valterel.kahunas.extensions

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.valterel.kahunas.supportingFiles.Extensions.toShortString
import com.valterel.kahunas.supportingFiles.Extensions.toShortStringTwoPlaces
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringTest {
    private val context = RuntimeEnvironment.getApplication() as Context

    @Test
    fun precisionRoundsAndNonNumbersShowAHyphen() {
        // The default precision is zero places, and 2.50 gives 3.
        assertEquals("3", "2.50".applyPrecision(context = context))
        assertEquals("2.35", "2.345".applyPrecision(2, context = context))
        assertEquals("-", "abc".applyPrecision(context = context))
        assertEquals("-", null.applyPrecision(context = context))

        assertEquals("0", "0.004".applySaltPrecision(context = context))
        assertEquals("4", "4.000".applySaltPrecision(context = context))
        // 0.011 gives 0.02 while 0.004 gives 0, so salt values follow their own rounding, not
        // plain rounding to two places.
        assertEquals("0.02", "0.011".applySaltPrecision(context = context))
        assertEquals("-", "x".applySaltPrecision(context = context))
    }

    @Test
    fun shortStringsKeepOneOrTwoPlacesWithoutTrailingZeros() {
        // Trailing zeros are dropped: 12.0 shows as 12 and 3.10 as 3.1, and NaN shows as 0.
        assertEquals("12", 12.0f.toShortString())
        assertEquals("2.3", 2.25f.toShortString())
        assertEquals("2.68", 2.675f.toShortStringTwoPlaces())
        assertEquals("3.1", 3.10f.toShortStringTwoPlaces())
        assertEquals("0", Float.NaN.toShortStringTwoPlaces())
        // 2 per unit * 3 units * 10 g / 4 servings / 1 serving amount = 15
        assertEquals("15", "2".calculateCustomServingMicroValue(3f, 10.0, 4f, null))
    }

    @Test
    fun fieldErrorNamesTheField() {
        assertEquals("Weight can't be empty", "Weight".getFieldEmptyErrorMessage(context))
    }
}

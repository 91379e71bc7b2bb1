/*
 * Number-formatting helpers on strings for nutrition values: rounding for display, with a hyphen
 * for missing or non-numeric input, and scaling a per-unit nutrient value by an amount.
 */
package com.valterel.kahunas.extensions

import android.content.Context
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions.toShortStringTwoPlaces
import java.math.BigDecimal
import java.math.RoundingMode

fun String.getFieldEmptyErrorMessage(context: Context): String {
    return String.format(context.getString(R.string.field_empty_error), this)
}

fun String?.applyPrecision(
    scale: Int = 0,
    roundingMode: RoundingMode = RoundingMode.HALF_UP,
    context: Context
): String? {
    // Rounds to the given scale; a hyphen is returned when the value is not a number
    return try {
        // For example, "12.345" with scale 1 gives "12.3", and "100" with scale 0 gives "100",
        // because toPlainString avoids the 1E+2 form left by stripTrailingZeros.
        this?.toBigDecimalOrNull()
            ?.setScale(scale, roundingMode)
            ?.stripTrailingZeros()?.toPlainString() ?: context.getString(R.string.hypen)
    } catch (e: Exception) {
        e.printStackTrace()
        this
    }
}

fun String?.applySaltPrecision(
    scale: Int = 2,
    roundingMode: RoundingMode = RoundingMode.UP,
    context: Context
): String? {
    return try {
        // Values below 0.005 give "0", "3.000" gives "3", and "1.201" rounds up to "1.21"; null or
        // non-numeric input gives the hyphen string.
        this?.toBigDecimalOrNull()?.let { bigDecimal ->
            if (bigDecimal < "0.005".toBigDecimal()) return "0"

            // whole numbers are returned without decimals
            if (bigDecimal.stripTrailingZeros().scale() <= 0)
                return bigDecimal.toBigInteger().toString()

            bigDecimal.setScale(scale, roundingMode)
                .stripTrailingZeros().toPlainString()

        } ?: context.getString(R.string.hypen)

    } catch (e: Exception) {
        e.printStackTrace()
        this
    }
}

fun String?.calculateConsumedMicroValue(
    amount: String?,
    numberOfUnits: String?
): Float? {
    if (this == null || isEmpty()) return null
    // A missing amount or unit count defaults to 1, so "20" with amount "3" and units "2" gives
    // 30.0.
    return (toFloat()) * (amount?.toFloat() ?: 1F) / (numberOfUnits?.toFloat() ?: 1F)
}

fun String?.calculateCustomServingMicroValue(
    amount: Float,
    gmWgt: Double?,
    numberOfUnits: Float?,
    servingAmount: Float?
) = run {
    if (this == null || isEmpty()) {
        null
    } else {
        (this.toFloat() * amount) * (gmWgt?.toFloat() ?: 1F) / (numberOfUnits
            ?: 1F) / (servingAmount ?: 1F)
    }?.toShortStringTwoPlaces()
}

fun String?.addValueIfNotNull(value: Float?): String? {
    if (value != null) {
        // If value is not null, perform addition
        val currentValue = this?.toFloat() ?: 0F
        // A null receiver counts as 0, so null plus 2.5 gives "2.5", and "1.5" plus 2 gives "3.5".
        val newValue = currentValue + value
        return newValue.toString()
    }
    return this
}

package com.valterel.kahunas.workout.common

/** Which corners of a row in a rounded group are rounded: the whole row, the top, the bottom or none. */
enum class BorderCategory {
    WHOLE_ROUND_SECONDARY,
    TOP_SECONDARY,
    BOTTOM_SECONDARY,
    /**
     * No corner of the row is rounded.
     */
    EMPTY,
}

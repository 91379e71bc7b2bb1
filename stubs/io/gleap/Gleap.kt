/*
 * Stand-in for the Gleap support SDK (io.gleap, not served): it records what the app asks of it
 * instead of opening Gleap's support window.
 */
package io.gleap

class Gleap private constructor() {

    /** How many times the support window was asked for. */
    var openCount = 0
        private set

    fun open() {
        openCount++
    }

    companion object {
        private val instance = Gleap()

        @JvmStatic
        fun getInstance(): Gleap = instance
    }
}

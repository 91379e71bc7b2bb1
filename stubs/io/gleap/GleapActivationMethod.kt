// Stand-in for the Gleap Android SDK's GleapActivationMethod (io.gleap), not the real library.
package io.gleap

/**
 * Only SHAKE; the SDK also has SCREENSHOT.
 */
enum class GleapActivationMethod {
    SHAKE,
}

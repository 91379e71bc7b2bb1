// Stand-in for the Gleap Android SDK (io.gleap), not the real library: no feedback service is reached; it records
// what the app tells it (activation methods, feedback button, custom data, opens, identity clears).
package io.gleap

class Gleap private constructor() {

    companion object {
        private val shared = Gleap()

        @JvmStatic
        fun getInstance(): Gleap = shared
    }

    var activationMethods: List<GleapActivationMethod> = emptyList()
        private set
    var isFeedbackButtonShown = false
        private set
    val customData: Map<String, String> get() = data
    var openCount = 0
        private set
    var clearIdentityCount = 0
        private set

    private val data = LinkedHashMap<String, String>()

    @Synchronized
    fun setActivationMethods(methods: Array<GleapActivationMethod>) {
        activationMethods = methods.toList()
    }

    @Synchronized
    fun showFeedbackButton(show: Boolean) {
        isFeedbackButtonShown = show
    }

    @Synchronized
    fun setCustomData(key: String, value: String) {
        data[key] = value
    }

    @Synchronized
    fun open() {
        openCount++
    }

    @Synchronized
    fun clearIdentity() {
        clearIdentityCount++
    }
}

package com.valterel.kahunas.supportingFiles.network

/**
 * Friendly texts for transport failures, shown in place of the raw exception message.
 */
enum class ResponseErrorMessage(val message: String) {
    TimedOut("The connection timed out.\nPlease check your internet connection and try again"),
    Error500("The server ran into a problem.\nPlease try again later"),
}

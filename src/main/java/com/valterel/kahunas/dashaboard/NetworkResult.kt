package com.valterel.kahunas.dashaboard

/** What a dashboard use case emits for one call: progress, the answer's data, or the failure. */
sealed class NetworkResult<out T> {
    /**
     * Loading and Failure carry Nothing, so either one fits a NetworkResult of any type.
     */
    class Loading(val data: Boolean?) : NetworkResult<Nothing>()
    /**
     * data may be null even on success.
     */
    class Success<T>(val data: T?) : NetworkResult<T>()
    class Failure(val error: NetworkError?) : NetworkResult<Nothing>()
}

/** A failed call: the server's code (LOGOUT_CODE when the session is no longer valid) and message. */
data class NetworkError(val code: Int?, val message: String?) {
    companion object {
        const val LOGOUT_CODE = 1003
    }
}

package com.valterel.kahunas.base.common.error

/** The kinds of failure a request or a local operation ends in; the alert actions map each to its message. */
sealed class ErrorEntity {
    /**
     * Objects are singletons compared by identity. Every exhaustive when over ErrorEntity stops
     * compiling when a new subclass is added.
     */
    object BadRequest : ErrorEntity()
    object AuthError : ErrorEntity()
    object Forbidden : ErrorEntity()
    object NotFound : ErrorEntity()
    object UnSupportedMediaType : ErrorEntity()
    object InternalServerError : ErrorEntity()
    object AndroidError : ErrorEntity()
    object MalFormedJson : ErrorEntity()
    object JsonSyntaxException : ErrorEntity()
    object IllegalStateException : ErrorEntity()
    object UniqueConstraintError : ErrorEntity()
    object NetworkConnection : ErrorEntity()
    object SocketTimedOutException : ErrorEntity()
    data class Unknown(val throwable: Throwable) : ErrorEntity()
    data class ApiRateLimitExceeded(val message: String) : ErrorEntity()
    /**
     * The case for which the alert actions can run an override callback instead of their own
     * alert.
     */
    data class ServerError(val code: Int, val error: String) : ErrorEntity()
    /**
     * message may be null.
     */
    data class ErrorMessage(val message: String?) : ErrorEntity()
}

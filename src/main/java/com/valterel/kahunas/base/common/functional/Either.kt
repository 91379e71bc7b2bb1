package com.valterel.kahunas.base.common.functional

/** A result that is either an error (L) or a value (R). */
sealed class Either<out L, out R> {
    data class Error<out L>(val error: L) : Either<L, Nothing>()
    data class Result<out R>(val result: R) : Either<Nothing, R>()

    /** Runs fnL on an error or fnR on a value, then fnAfter in both cases; returns fnL's or fnR's result. */
    fun either(fnL: (L) -> Any, fnR: (R) -> Any, fnAfter: () -> Any = {}): Any {
        val value = when (this) {
            is Error -> fnL(error)
            is Result -> fnR(result)
        }
        fnAfter()
        return value
    }
}

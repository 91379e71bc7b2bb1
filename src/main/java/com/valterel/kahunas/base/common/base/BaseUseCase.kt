package com.valterel.kahunas.base.common.base

/** Base of the app's use cases. */
abstract class BaseUseCase {
    /** The value of a use case that succeeds with nothing to return. */
    object None
}

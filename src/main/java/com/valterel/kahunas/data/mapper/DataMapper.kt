package com.valterel.kahunas.data.mapper

/** Turns what a server call (or another layer) gives into the model the app works with. */
abstract class DataMapper<T, R> {
    /**
     * One mapper instance may be reused; it takes a single input.
     */
    abstract fun mapToDomainModel(serverResponseObj: T): R
}

package com.valterel.kahunas.data.mapper

/** Turns what the server answered (T) into the app's model (R). */
abstract class DataMapper<T, R> {
    abstract fun mapToDomainModel(serverResponseObj: T): R
}

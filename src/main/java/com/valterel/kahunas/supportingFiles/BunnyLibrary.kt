package com.valterel.kahunas.supportingFiles

/** The Bunny video libraries the app uploads to, each with its own API key. */
enum class BunnyLibrary {
    /**
     * Used as the key under which the upload manager keeps each library's API key.
     */
    CheckIn
}

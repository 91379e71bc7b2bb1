package com.valterel.kahunas.supportingFiles.model

/** The "type" of a form field, as the server names it. */
enum class KIOInputType(val value: String) {
    /**
     * Lower-case names, matching the server's strings in value.
     */
    number("number"),
    file("file"),
    video("video")
}

package com.valterel.kahunas.supportingFiles.model

/** Micronutrient amounts; the server sends them as number strings. */
data class Micronutrients(
    var fiber: String? = null,
    var salt: String? = null,
    var sugar: String? = null,
    var polyols: String? = null,
    var polyunsaturated: String? = null,
    var monounsaturated: String? = null,
    var saturated_fat: String? = null
)

package com.valterel.kahunas.supportingFiles.model

/** One day of a diet plan, kept as the server's key/value object; its "type" is the plan type. */
class KIODietDay : HashMap<String, Any?>() {
    /**
     * Null when "type" is absent or is not a string, e.g. a number.
     */
    val type: String? get() = this["type"] as? String

    /** The day as it is saved, under the plan's current type. */
    fun getDict(type: String): Map<String, Any?> = HashMap(this).apply { put("type", type) }
}

package com.valterel.kahunas.supportingFiles.model

import com.google.gson.JsonObject

/** An exercise of an old-API workout (also a video library entry); sets holds one entry per set to log. */
class KIOExercise {
    var title: String? = null
    /**
     * Raw JSON objects, so each set keeps whatever keys it came with.
     */
    var sets: ArrayList<JsonObject>? = null
}

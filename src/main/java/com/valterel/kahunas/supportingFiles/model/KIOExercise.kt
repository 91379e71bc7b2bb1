package com.valterel.kahunas.supportingFiles.model

import com.google.gson.JsonObject

/** An exercise of an old-API workout; sets holds one entry per set to log. */
class KIOExercise {
    var sets: ArrayList<JsonObject>? = null
}

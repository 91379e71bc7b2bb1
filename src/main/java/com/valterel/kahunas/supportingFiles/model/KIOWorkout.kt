package com.valterel.kahunas.supportingFiles.model

import com.google.gson.JsonObject

/** A workout day of an old-API plan, as it is logged. */
class KIOWorkout(var exercises_list: ArrayList<KIOExercise>? = null, var title: String? = null) {

    /** Gives every exercise without sets one empty set, so each exercise can be logged. */
    fun setDefaultSets() {
        // Sets already present are kept, and each empty exercise gets its own JsonObject. A null
        // exercises_list does nothing.
        exercises_list?.filter { it.sets.isNullOrEmpty() }?.forEach { it.sets = arrayListOf(JsonObject()) }
    }
}

package com.valterel.kahunas.supportingFiles.model

/**
 * One row of a plan's content (a supplement, a workout), kept as the server's key/value object so
 * that saving the plan sends back every key it came with.
 */
class KIOPlanDetail : HashMap<String, Any?>() {
    /**
     * The row itself, not a copy, so later changes to the row show through.
     */
    val dict: Map<String, Any?> get() = this
}

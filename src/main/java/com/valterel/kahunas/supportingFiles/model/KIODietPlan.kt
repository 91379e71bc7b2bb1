package com.valterel.kahunas.supportingFiles.model

/** A diet plan; built with uuid/diet_plan_name or objectId/dietplanName, both land in uuid/title. */
class KIODietPlan(uuid: String? = null, diet_plan_name: String? = null, objectId: String? = null, dietplanName: String? = null) :
    KIOPlan(uuid ?: objectId, diet_plan_name ?: dietplanName) {
    var diet_days: ArrayList<KIODietDay>? = null
    var settings: ArrayList<String>? = null
    /**
     * The same field as docAttached, so both names read and write one value.
     */
    var document_attached: String? get() = docAttached; set(value) { docAttached = value }

    /** A plan saved without settings sends an empty list, not null. */
    fun initSettings() {
        // Replaces any settings already held.
        settings = arrayListOf()
    }
}

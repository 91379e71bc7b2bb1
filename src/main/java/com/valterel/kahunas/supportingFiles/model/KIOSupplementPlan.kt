package com.valterel.kahunas.supportingFiles.model

/** A supplement plan; built with uuid/supplement_plan_name or id/planName, both land in uuid/title. */
class KIOSupplementPlan(uuid: String? = null, supplement_plan_name: String? = null, id: String? = null, planName: String? = null) :
    KIOPlan(uuid ?: id, supplement_plan_name ?: planName) {
    var additional_notes: String? = null
    /**
     * Key/value rows, so saving sends back each row with every key it came with.
     */
    var supplement_details: ArrayList<KIOPlanDetail>? = null
}

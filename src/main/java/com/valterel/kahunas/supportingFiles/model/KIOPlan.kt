package com.valterel.kahunas.supportingFiles.model

import com.google.gson.annotations.SerializedName

/**
 * Base of the diet, workout and supplement plans. Screens hand a plan on as JSON and name its id
 * uuid, id or planId and its title name; each pair is one field, so the id survives every hop.
 */
open class KIOPlan(
    @SerializedName(value = "uuid", alternate = ["id", "planId", "objectId"]) var uuid: String? = null,
    @SerializedName(value = "title", alternate = ["name"]) var title: String? = null
) {
    var type: String? = null
    @SerializedName(value = "document_attached", alternate = ["docAttached"]) var docAttached: String? = null

    var planId: String? get() = uuid; set(value) { uuid = value }
    var id: String? get() = uuid; set(value) { uuid = value }
    var name: String? get() = title; set(value) { title = value }
}

package com.valterel.kahunas.supportingFiles.model

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Base of the diet, workout and supplement plans. Screens hand a plan on as JSON and name its id
 * uuid, id or planId and its title name; each pair is one field, so the id survives every hop.
 */
open class KIOPlan(
    @SerializedName(value = "uuid", alternate = ["id", "planId", "objectId"]) var uuid: String? = null,
    @SerializedName(value = "title", alternate = ["name"]) var title: String? = null
) {
    @JsonAdapter(PlanTypeAdapter::class) var type: String? = null
    @SerializedName(value = "document_attached", alternate = ["docAttached"]) var docAttached: String? = null

    /**
     * These aliases have no backing fields, so Gson neither writes nor reads them and the JSON
     * keeps only uuid and title.
     */
    var planId: String? get() = uuid; set(value) { uuid = value }
    var id: String? get() = uuid; set(value) { uuid = value }
    var name: String? get() = title; set(value) { title = value }
}

/** A plan's type as text; the new workout plans hand it on as {"id": n}, read as n's text. */
class PlanTypeAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        // Always written as text, so a type read from {"id": 2} goes out as "2".
        out.value(value)
    }

    /**
     * An object's other keys are dropped, and a missing id gives null. A number is read as its
     * text.
     */
    override fun read(reader: JsonReader): String? =
        if (reader.peek() == JsonToken.BEGIN_OBJECT) JsonParser.parseReader(reader).asJsonObject.get("id")?.asString
        else reader.nextString()
}

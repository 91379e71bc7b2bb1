/*
 * Turns a parsed form field into a KIOFormField by copying its value, label, option, type and
 * name. For file and video types, the value is read as a JSON array of strings. Each string
 * becomes an editable KIOAttachment with IMAGE or VIDEO media type, added to the field's upload
 * list. If the value is not an array of strings, no attachments are added and the parse error is
 * printed.
 */
package com.valterel.kahunas.supportingFiles.model.temp

import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaModel
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaType
import com.valterel.kahunas.supportingFiles.model.KIOAttachment
import com.valterel.kahunas.supportingFiles.model.KIOFormField
import com.valterel.kahunas.supportingFiles.model.KIOInputType
import com.google.gson.Gson
import com.google.gson.JsonElement

data class Field(
    val className:String,
    val identified:String,
    val label:String,
    val max_rating:String,
    val name:String,
    val on:List<String>,
    var option: JsonElement? = null,
    val rating:String,
    val type:String,
    val value: JsonElement? = null
) {
    fun convertToKIOFormField(): KIOFormField {
        var field = KIOFormField()
        field.value = value
        field.label = label
        field.option = option
        field.type = type
        field.name = name

        // Images
        if (type == KIOInputType.file.value) {
            addAttachments(field, UwMediaPickerMediaType.IMAGE)
        }

        // Videos
        if (type == KIOInputType.video.value) {
            addAttachments(field, UwMediaPickerMediaType.VIDEO)
        }


        return field
    }

    /**
     * The upload list is created only when it is null, so attachments already on the field are
     * kept and the new ones are appended after them.
     */
    private fun addAttachments(field: KIOFormField, type: UwMediaPickerMediaType) {
        value?.let {
            var urls = jsonToArray(value)
            if (field.attachmentsToUpload == null) {
                field.attachmentsToUpload = arrayListOf()
            }

            urls?.forEach{
                val attachment = KIOAttachment(
                    UwMediaPickerMediaModel(it, type),
                    isEditable = true
                )
                field.attachmentsToUpload?.add(attachment)
            }
        }



    }

    private fun jsonToArray(value: JsonElement?): ArrayList<String>? {
        return try {
            val gson = Gson()
            // asJsonArray throws when the value is not a JSON array; the catch returns null, so
            // addAttachments adds nothing.
            val data: Array<String> = gson.fromJson(value?.asJsonArray, Array<String>::class.java)
            arrayListOf(*data)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }
}

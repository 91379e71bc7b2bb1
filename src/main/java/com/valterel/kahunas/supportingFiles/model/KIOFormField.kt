/*
 * Models one form field whose value and option are raw Gson JsonElements, either a single
 * primitive or a string array. The readers check the element kind before they convert it. The
 * setters write values back in a form those readers accept, and hasData combines both readers with
 * any pending uploads.
 */
package com.valterel.kahunas.supportingFiles.model

import androidx.core.text.HtmlCompat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

data class KIOFormField(
    var value: JsonElement? = null,
    var label: String? = null,
    var attachments: ArrayList<String>? = null,
    var attachmentsThumb: ArrayList<String>? = null,
    var option: JsonElement? = null,
    var type: String? = null,
    var name: String? = null,
    var unit: String? = null,
    var required: Boolean? = null,
    var highlight: Int? = null,
    var wearable_value: Boolean? = false,
    var attachmentsToUpload: ArrayList<KIOAttachment>? = null,
    var id: Int? = null
) {

    /**
     * Returns null when the value is missing, JSON null or an array. If there is a unit or the
     * type is number, commas become dots, so "1,5" gives "1.5". Otherwise the string is parsed as
     * HTML and its plain text is returned.
     */
    fun getStringValue(): String? {
        return if (value != null && !value!!.isJsonNull && value?.isJsonArray != true) {
            if ((unit != null && unit!!.isNotEmpty()) || type == KIOInputType.number.value) {
                value?.asString?.replace(",", ".")
            } else {
                HtmlCompat.fromHtml(value?.asString ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY, null, null).toString()
            }
        } else {
            null
        }
    }

    /**
     * Never returns null, because a missing value gives "". Commas are replaced here too, since
     * HTML text keeps them. A trailing dot is then cut, so "12," becomes "12." and then "12".
     */
    fun getNumberStringValue(): String {
        return (getStringValue() ?: "").replace(",", ".").let {
            if (it.endsWith(".")) it.dropLast(1)
            else it
        }
    }

    /**
     * Gives null unless the value is an array. Gson converts each element to a String.
     */
    fun getArrayValue(): ArrayList<String>? {
        return if (value != null && !value!!.isJsonNull && value?.isJsonArray == true) {
            ArrayList(
                Gson().fromJson(value?.asJsonArray, Array<String>::class.java).asList()
            )
        } else {
            null
        }
    }

    /**
     * Does the same conversion as getArrayValue, but reads option.
     */
    fun getArrayOption(): ArrayList<String>? {
        return if (option != null && !option!!.isJsonNull && option?.isJsonArray == true) {
            ArrayList(
                Gson().fromJson(option?.asJsonArray, Array<String>::class.java).asList()
            )
        } else {
            null
        }
    }

    fun setStringValue(stringValue: String?) {
        this.value = JsonPrimitive(stringValue)
    }

    fun setStringArrayValue(arrayValue: ArrayList<String>?) {
        // Stores the list as a JSON tree, so getArrayValue can read it back.
        this.value = Gson().toJsonTree(arrayValue)
    }

    fun deleteAttachment(index: Int) {
        // The index must be in range. If the list is null, nothing happens.
        attachmentsToUpload?.removeAt(index)
    }

    /**
     * True if any of these holds something: the string value, the array value or pending uploads.
     */
    fun hasData(): Boolean {
        return if (getStringValue().isNullOrEmpty()) {
            if (getArrayValue().isNullOrEmpty()) {
                !attachmentsToUpload.isNullOrEmpty()
            }else {
                true
            }
        } else {
            true
        }
    }
}

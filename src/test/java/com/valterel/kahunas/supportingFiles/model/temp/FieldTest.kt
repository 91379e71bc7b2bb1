/*
 * Checks how Field.convertToKIOFormField turns a field's JSON value into attachments. A JSON array
 * of URL strings gives one editable attachment per URL: image for a "file" field and video for a
 * "video" field. Other types give no list, and so does a null value.
 */
package com.valterel.kahunas.supportingFiles.model.temp

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FieldTest {
    /**
     * Only type and value vary; every other argument is fixed, so the label is always "Progress".
     */
    private fun field(type: String, value: JsonElement?) =
        Field("form-control", "q1", "Progress", "", "q1", emptyList(), null, "", type, value)

    @Test
    fun fileAndVideoUrlsBecomeEditableAttachments() {
        val urls = JsonParser.parseString("[\"https://cdn.example/a.jpg\", \"https://cdn.example/b.jpg\"]")
        val photos = field("file", urls).convertToKIOFormField()
        assertEquals("Progress", photos.label)
        // Each URL becomes one attachment's mediaPath, in the array's order.
        assertEquals(listOf("https://cdn.example/a.jpg", "https://cdn.example/b.jpg"), photos.attachmentsToUpload?.map { it.miMedia?.mediaPath })
        assertTrue(photos.attachmentsToUpload!!.all { it.isEditable && it.miMedia?.mediaType == UwMediaPickerMediaType.IMAGE })

        val videos = field("video", JsonParser.parseString("[\"https://cdn.example/v.mp4\"]")).convertToKIOFormField()
        assertEquals(listOf(UwMediaPickerMediaType.VIDEO), videos.attachmentsToUpload?.map { it.miMedia?.mediaType })
    }

    @Test
    fun otherFieldsAndUnreadableValuesGetNoAttachments() {
        // A "text" field gets null even when its value is a URL array, so the field type decides
        // whether attachments exist.
        assertNull(field("text", JsonParser.parseString("[\"a.jpg\"]")).convertToKIOFormField().attachmentsToUpload)
        assertNull(field("file", null).convertToKIOFormField().attachmentsToUpload)
        // A plain string value on a file field gives an empty list rather than null, unlike the
        // null value above.
        assertEquals(0, field("file", JsonParser.parseString("\"a.jpg\"")).convertToKIOFormField().attachmentsToUpload?.size)
    }
}

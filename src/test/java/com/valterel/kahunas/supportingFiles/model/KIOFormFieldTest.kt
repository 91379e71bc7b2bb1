/*
 * Checks the text a KIOFormField's value yields and when the field counts as filled in.
 */
package com.valterel.kahunas.supportingFiles.model

import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaModel
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KIOFormFieldTest {

    @Test
    fun numbersUseADotAndTextLosesItsHtml() {
        // A decimal comma becomes a dot when the field's type is number or the field has a unit.
        assertEquals("72.5", KIOFormField(JsonPrimitive("72,5"), type = KIOInputType.number.value).getStringValue())
        assertEquals("1.5", KIOFormField(JsonPrimitive("1,5"), unit = "kg").getStringValue())
        // Plain text keeps its commas and only loses the HTML tags.
        assertEquals("Slept well, ate 2,5 meals", KIOFormField(JsonPrimitive("<b>Slept well</b>, ate 2,5 meals")).getStringValue())
        // An array or a JSON null value has no string value.
        assertNull(KIOFormField(JsonParser.parseString("[\"a\"]")).getStringValue())
        assertNull(KIOFormField(JsonParser.parseString("null")).getStringValue())
    }

    @Test
    fun numberStringDropsATrailingDotAndIsNeverNull() {
        // The comma first becomes a dot, giving "72.", and the trailing dot is then dropped,
        // giving "72"; an empty field gives an empty string.
        assertEquals("72", KIOFormField(JsonPrimitive("72,"), type = KIOInputType.number.value).getNumberStringValue())
        assertEquals("", KIOFormField().getNumberStringValue())
    }

    @Test
    fun aFieldHasDataWithAStringAnArrayOrAnAttachment() {
        assertFalse(KIOFormField().hasData())
        // An empty string with no attachments has no data; a string, an array or one attachment
        // does.
        assertFalse(KIOFormField(JsonPrimitive(""), attachmentsToUpload = arrayListOf()).hasData())
        assertTrue(KIOFormField(JsonPrimitive("yes")).hasData())
        assertTrue(KIOFormField(JsonParser.parseString("[\"a\"]")).hasData())
        val photo = KIOAttachment(UwMediaPickerMediaModel("/tmp/a.jpg", UwMediaPickerMediaType.IMAGE))
        assertTrue(KIOFormField(attachmentsToUpload = arrayListOf(photo)).hasData())
    }
}

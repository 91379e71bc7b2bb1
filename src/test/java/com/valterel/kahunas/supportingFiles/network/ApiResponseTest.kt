/*
 * Checks ApiResponse.dataIdOrStatus after Gson parsing. A numeric id inside a data object wins.
 * The status is returned when the id is null or absent, when data is an array, or when there is no
 * data at all.
 */
package com.valterel.kahunas.supportingFiles.network

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiResponseTest {
    private fun parse(json: String) = Gson().fromJson(json, ApiResponse::class.java)

    @Test
    fun dataIdOrStatusPrefersTheDataIdAndFallsBackToTheStatus() {
        assertEquals(7, parse("""{"status":200,"data":{"id":7}}""").dataIdOrStatus)
        assertEquals(200, parse("""{"status":200,"data":{"id":null}}""").dataIdOrStatus)
        assertEquals(200, parse("""{"status":200,"data":{"name":"x"}}""").dataIdOrStatus)
        assertEquals(200, parse("""{"status":200,"data":[{"id":7}]}""").dataIdOrStatus)
        assertEquals(200, parse("""{"status":200}""").dataIdOrStatus)
    }
}

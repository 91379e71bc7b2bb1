/*
 * STAND-IN server calls for the account settings: the time zone list (the JDK's zone ids) and the
 * acting user's time zone and water unit, kept on the user in the store. Not part of the app.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.ZoneId

internal fun StandInApiServer.profileRoutes() {
    on("GET", "timezones") {
        ok(JsonArray().apply { ZoneId.getAvailableZoneIds().sorted().forEach { add(JsonObject().apply { addProperty("timezone", it) }) } })
    }
    on("POST", "profile/timezone") { c ->
        val zone = c.form("timezone")?.takeIf { it in ZoneId.getAvailableZoneIds() } ?: return@on fail("Unknown time zone")
        val user = c.caller ?: return@on fail("User not found")
        user.addProperty("timezone", zone)
        ok(user.publicCopy(), "Time zone updated")
    }
    on("POST", "profile/water-unit") { c ->
        val tracker = c.caller?.getAsJsonObject("water_tracker") ?: return@on fail("Water tracking is not enabled")
        val unit = tracker.getAsJsonArray("units")?.firstOrNull { it.asJsonObject.str("symbol") == c.form("unit") }
            ?: return@on fail("Unknown unit")
        tracker.add("selectedUnit", unit.deepCopy())
        ok(c.caller.publicCopy(), "Water unit updated")
    }
}

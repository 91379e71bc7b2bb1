/*
 * STAND-IN routes of the app's backend for the client dashboard (part of StandInApiServer): graph
 * points, daily-habit logs, the user's dashboard settings, water logging and the unread-messages
 * count, all from the server's store. Not part of the app.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun StandInApiServer.dashboardRoutes() {
    /** The caller may read a client's data when it is that client or the client's coach. */
    fun readable(c: StandInApiServer.Call): Boolean {
        val uuid = c.params["uuid"]
        return uuid == c.caller?.str("uuid") || find("users", "uuid", value = uuid)?.str("coach_uuid") == c.caller?.str("uuid")
    }

    on("GET", "clients/{uuid}/graph-data") { c ->
        if (!readable(c)) return@on fail("This client is not yours")
        val from = c.query("start_date") ?: ""
        val to = c.query("end_date") ?: "9999"
        val points = list("graph_data")
            .filter { it.str("user_uuid") == c.params["uuid"] && it.str("type") == c.query("type") && (it.str("date") ?: "") in from..to }
            .sortedBy { it.str("date") }
        ok(JsonArray().apply { points.forEach { add(JsonObject().apply { add("date", it.get("date")); add("value", it.get("value")) }) } })
    }
    on("GET", "clients/{uuid}/daily-habit-logs") { c ->
        if (!readable(c)) return@on fail("This client is not yours")
        val logs = list("daily_habit_logs").filter { it.str("user_uuid") == c.params["uuid"] }
        ok(JsonObject().apply { add("logs", JsonArray().apply { logs.forEach { add(it.deepCopy().apply { remove("user_uuid") }) } }) })
    }
    on("GET", "user-config") { c ->
        val config = list("user_config").filter { it.str("user_uuid") == c.caller?.str("uuid") }
        ok(JsonArray().apply { config.forEach { add(JsonObject().apply { add("name", it.get("name")); add("value", it.get("value")) }) } })
    }
    // the tracker after the intake: the user's water_tracker settings and the day's total
    on("POST", "water-tracker") { c ->
        val quantity = c.form("quantity")?.toFloatOrNull()
        if (quantity == null || quantity <= 0f) return@on StandInApiServer.Answer(422, envelope(0, "The quantity must be more than zero"))
        val user = c.caller ?: return@on fail("User not found")
        val day = c.form("check_in_date")?.take(10) ?: ""
        put("water_intake", JsonObject().apply {
            addProperty("user_uuid", user.str("uuid")); addProperty("quantity", quantity); addProperty("check_in_date", c.form("check_in_date"))
        })
        val consumed = list("water_intake")
            .filter { it.str("user_uuid") == user.str("uuid") && it.str("check_in_date")?.take(10) == day }
            .sumOf { it.get("quantity").asDouble }
        val tracker = user.getAsJsonObject("water_tracker")?.deepCopy() ?: JsonObject()
        tracker.addProperty("consumed", consumed)
        ok(tracker, "Water logged")
    }
    on("GET", "messages/unread-count") { c ->
        val count = list("messages").count { it.str("receiver_uuid") == c.caller?.str("uuid") && it.get("read")?.asBoolean != true }
        ok(JsonObject().apply { addProperty("count", count) })
    }
}

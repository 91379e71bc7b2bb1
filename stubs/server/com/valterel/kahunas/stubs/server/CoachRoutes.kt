/*
 * Part of the STAND-IN for the app's backend (see StandInApiServer): the coach's calls. A coach's
 * clients are the users whose coach_uuid is the coach's uuid; a client's nutrition log is the
 * "nutrition_log" days whose user_uuid is the client's, newest first. Not part of the app.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonArray

internal fun StandInApiServer.coachRoutes() {
    on("GET", "clients") { c ->
        val coach = c.caller?.str("uuid")
        ok(JsonArray().apply { list("users").filter { coach != null && it.str("coach_uuid") == coach }.forEach { add(it.publicCopy()) } })
    }
    on("GET", "clients/{uuid}/nutrition-log") { c ->
        val days = list("nutrition_log").filter { it.str("user_uuid") == c.params["uuid"] }.sortedByDescending { it.str("date") }
        ok(JsonArray().apply { days.forEach { add(it) } })
    }
}

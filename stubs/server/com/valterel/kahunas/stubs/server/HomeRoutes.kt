/*
 * STAND-IN server calls of the client home (part of StandInApiServer, see there). The client's
 * profile itself is answered by "clients/{uuid}" in the server's init.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonObject

internal fun StandInApiServer.homeRoutes() {
    // chat messages kept as {receiver_uuid, read}; the count of those addressed to the caller and not read
    on("GET", "chat/unread-count") { c ->
        val unread = list("chat_messages").count { it.str("receiver_uuid") == c.caller?.str("uuid") && it.str("read") != "1" }
        ok(JsonObject().apply { addProperty("unread_count", unread) })
    }
}

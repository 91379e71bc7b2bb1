/*
 * Part of the STAND-IN for the app's backend (see StandInApiServer): the chat calls. The server
 * issues each user one chat token, kept in "chat_tokens", for its chat app, whose key is kept in
 * "chat_apps" (made on first use). Not part of the app.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonObject

internal fun StandInApiServer.chatRoutes() {
    on("GET", "chat/token") { c ->
        val uuid = c.caller?.str("uuid") ?: return@on fail("User not found")
        val app = list("chat_apps").firstOrNull() ?: put("chat_apps", JsonObject().apply { addProperty("key", newId()) })
        val entry = find("chat_tokens", "user_uuid", value = uuid)
            ?: put("chat_tokens", JsonObject().apply { addProperty("user_uuid", uuid); addProperty("token", newId()) })
        ok(null).apply {
            body.addProperty("token", entry.str("token"))
            body.addProperty("getstream_key", app.str("key"))
        }
    }
}

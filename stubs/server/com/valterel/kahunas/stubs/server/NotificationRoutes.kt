/*
 * Part of the STAND-IN for the app's backend (see StandInApiServer): the notification calls and
 * the push token. "notifications" holds each notification for its receiver_uuid, newest first by
 * created_on, with status "0" (unread) or "1" (read); "push_tokens" holds each device token with the
 * user it was last sent by. Not part of the app.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonObject

internal fun StandInApiServer.notificationRoutes() {
    fun mine(c: StandInApiServer.Call) = list("notifications").filter { it.str("receiver_uuid") == c.caller?.str("uuid") }

    on("GET", "notifications") { c ->
        val notifications = mine(c).sortedByDescending { it.str("created_on") ?: "" }
        if (pageOf(notifications, c.page(), 10).first.isEmpty()) fail("No notifications found") else oldPage(notifications, c.page())
    }
    on("POST", "notifications/read") { c ->
        val ids = c.form("ids")?.split(',')?.map { it.trim() } ?: emptyList()
        val read = mine(c).filter { it.str("notification_id") in ids }
        if (read.isEmpty()) return@on fail("Notification not found")
        read.forEach { it.addProperty("status", "1") }
        ok(null, "Notification read")
    }
    on("POST", "notifications/read-all") { c ->
        mine(c).forEach { it.addProperty("status", "1") }
        ok(null, "All notifications read")
    }
    on("POST", "users/push-token") { c ->
        val token = c.form("token")?.takeIf { it.isNotEmpty() } ?: return@on fail("The token is required")
        list("push_tokens").removeAll { it.str("token") == token }
        put("push_tokens", JsonObject().apply { addProperty("user_uuid", c.caller?.str("uuid")); addProperty("token", token) })
        ok(null, "Push token saved")
    }
}

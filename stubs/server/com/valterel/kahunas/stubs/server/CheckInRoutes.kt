/*
 * STAND-IN (part of StandInApiServer, not part of the app): the check-in calls the fill screen makes
 * — a check-in or the Q&A sent with its answers and photos — and the Bunny video library the
 * check-in videos are uploaded to (BuildConfig.BUNNY_URL points here). Sent check-ins are kept in
 * "check_ins" (the Q&A in "qna", a check-in on a daily form in "daily_check_ins"), their photos also in "progress_photos"; libraries are put in by a
 * run under "video_libraries" {id, api_key}, uploaded videos are kept in "bunny_videos".
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

internal fun StandInApiServer.checkInRoutes() {
    // One check-in per client and date: sending again for the same date (an edit) updates it.
    on("POST", "check-ins") { c ->
        val user = c.caller ?: return@on fail("Unauthenticated")
        val isQnA = c.form("is_qna") == "1"
        val date = c.form("date_utc")?.toLongOrNull() ?: (System.currentTimeMillis() / 1000)
        val isDaily = list("forms").any { it.str("uuid") == c.form("form_uuid") && it.str("kind") == "daily-check-in" }
        val collection = if (isQnA) "qna" else if (isDaily) "daily_check_ins" else "check_ins"
        val checkIn = list(collection).firstOrNull { it.str("user_uuid") == user.str("uuid") && it.get("date_utc")?.asLong == date }
            ?: put(collection, JsonObject().apply {
                addProperty("id", newId())
                addProperty("uuid", newId())
                addProperty("user_uuid", user.str("uuid"))
                addProperty("is_completed", "0")
            })
        val day = Instant.ofEpochSecond(date).atZone(ZoneOffset.UTC)
        val photos = c.files.map { "http://${c.request.header("host")}/media/$it" }
        checkIn.apply {
            addProperty("form_id", c.form("form_uuid"))
            addProperty("checkin_name", c.form("title"))
            addProperty("username", user.str("fullName"))
            addProperty("profile", user.str("profile"))
            addProperty("date_utc", date)
            addProperty("checkin_day_utc", day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH))
            addProperty("can_edit", true)
            add("fields", parseValue(c.form("fields") ?: "[]"))
            add("videos", parseValue(c.form("videos") ?: "[]"))
            if (photos.isNotEmpty()) add("photos", JsonArray().apply { photos.forEach { add(it) } })
        }
        if (photos.isNotEmpty() && !isQnA) put("progress_photos", JsonObject().apply {
            addProperty("user_uuid", user.str("uuid"))
            addProperty("date", day.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)))
            add("photos", JsonArray().apply { photos.forEach { add(it) } })
        })
        if (isQnA) user.apply { addProperty("initialqa_fill", 1); addProperty("qa_isReset", 0) }
        ok(checkIn, "Check-in submitted")
    }

    // The daily check-in form: the one the caller's account names under daily_check_in_form_id.
    on("GET", "forms/daily-check-in") { c ->
        val user = c.caller ?: return@on fail("Unauthenticated")
        list("forms").firstOrNull { it.str("kind") == "daily-check-in" && it.str("uuid") == user.str("daily_check_in_form_id") }
            ?.let { ok(it) } ?: fail("Form not found")
    }

    // Bunny answers in its own shape, and knows a caller by the library's AccessKey.
    on("POST", "bunny/library/{libraryId}/videos", open = true) { c ->
        if (!bunnyKeyFits(c)) return@on StandInApiServer.Answer(401, JsonObject().apply { addProperty("Message", "Unauthorized") })
        val video = put("bunny_videos", JsonObject().apply {
            addProperty("guid", newId())
            addProperty("videoLibraryId", c.params["libraryId"])
            addProperty("title", c.json?.asJsonObject?.str("title"))
            addProperty("uploaded", false)
        })
        StandInApiServer.Answer(200, video.deepCopy())
    }
    on("PUT", "bunny/library/{libraryId}/videos/{videoId}", open = true) { c ->
        if (!bunnyKeyFits(c)) return@on StandInApiServer.Answer(401, JsonObject().apply { addProperty("Message", "Unauthorized") })
        val video = list("bunny_videos").firstOrNull { it.str("guid") == c.params["videoId"] && it.str("videoLibraryId") == c.params["libraryId"] }
            ?: return@on StandInApiServer.Answer(404, JsonObject().apply { addProperty("Message", "Video not found") })
        video.addProperty("uploaded", true)
        video.addProperty("size", c.request.header("content-length")?.toLongOrNull() ?: 0L)
        StandInApiServer.Answer(200, JsonObject().apply { addProperty("success", true); addProperty("statusCode", 200) })
    }
}

private fun StandInApiServer.bunnyKeyFits(c: StandInApiServer.Call): Boolean {
    val key = c.request.header("AccessKey")
    return list("video_libraries").any { it.str("id") == c.params["libraryId"] && it.str("api_key") == key && !key.isNullOrEmpty() }
}

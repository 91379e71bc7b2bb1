/*
 * STAND-IN for the app's backend, which can't be had. A small HTTP server on loopback (JDK
 * com.sun.net.httpserver) that answers the calls ApiClient makes, in the ApiResponse envelope
 * (status, message, data, pagination, updated_token), from an in-memory store. What the app posts
 * is kept and read back; what a run needs first (accounts, plans, forms, ...) is put in by the run
 * itself (put/setting) or read from a seed file (loadSeed, e.g. stubs/server/seed.json).
 * It listens on the port of BuildConfig.BASE_URL (setting kahunas.api.url). Not part of the app.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valterel.kahunas.BuildConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class StandInApiServer(baseUrl: String = BuildConfig.BASE_URL) {

    /** One request as it reached the server; header names are lower case. */
    class RecordedRequest(
        val method: String,
        val path: String,
        val query: Map<String, List<String>>,
        val headers: Map<String, List<String>>,
        val form: Map<String, String>,
    ) {
        fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()
        fun queryValues(name: String): List<String> = query[name] ?: emptyList()
    }

    internal class Call(
        val request: RecordedRequest,
        val params: Map<String, String>,
        val files: List<String>,
        val json: JsonElement?,
        val caller: JsonObject?,
    ) {
        fun query(name: String): String? = request.query[name]?.firstOrNull()
        fun form(name: String): String? = request.form[name]
        fun page() = query("page")?.toIntOrNull() ?: 1
    }

    internal class Answer(val httpCode: Int, val body: JsonObject)

    private class Route(val method: String, val pattern: List<String>, val open: Boolean, val handle: (Call) -> Answer)

    private val base = URI(baseUrl)
    private val basePath = base.path.trim('/')
    private val collections = HashMap<String, MutableList<JsonObject>>()
    private val settings = JsonObject()
    private val recorded = ArrayList<RecordedRequest>()
    private val routes = ArrayList<Route>()
    private var server: HttpServer? = null

    /** Every request received since start, oldest first. */
    val requests: List<RecordedRequest> get() = synchronized(this) { ArrayList(recorded) }

    fun start(): StandInApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), base.port), 0)
        http.executor = Executors.newSingleThreadExecutor { Thread(it, "stand-in-api").apply { isDaemon = true } }
        http.createContext("/") { exchange -> respond(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        server = null
    }

    /** Adds an item to a collection (e.g. "users", "check_ins", "plans") and returns it. */
    fun put(collection: String, json: String): JsonObject = put(collection, JsonParser.parseString(json).asJsonObject)

    @Synchronized
    fun put(collection: String, item: JsonObject): JsonObject {
        collections.getOrPut(collection) { ArrayList() }.add(item)
        return item
    }

    /** A copy of a collection as the server holds it now. */
    @Synchronized
    fun all(collection: String): List<JsonObject> = collections[collection]?.map { it.deepCopy() } ?: emptyList()

    /**
     * Server-wide values: "maintenance_message" (answers -2 while set), "min_app_version" (older
     * apps get -4), "token_lifetime_ms" (older tokens are replaced and sent as updated_token),
     * "feature_flags" (an object).
     */
    @Synchronized
    fun setting(name: String, value: Any?) {
        settings.add(name, if (value == null) JsonNull.INSTANCE else Gson().toJsonTree(value))
    }

    /** Reads a seed file: an object whose members are collections (arrays) or "settings". */
    fun loadSeed(file: File) {
        val seed = JsonParser.parseString(file.readText()).asJsonObject
        for ((name, value) in seed.entrySet()) {
            if (name == "settings") value.asJsonObject.entrySet().forEach { (key, v) -> synchronized(this) { settings.add(key, v) } }
            else value.asJsonArray.forEach { put(name, it.asJsonObject) }
        }
    }

    // ---- the envelope ----

    internal fun envelope(status: Int, message: String?, data: JsonElement? = null, pagination: JsonObject? = null) =
        JsonObject().apply {
            addProperty("status", status)
            addProperty("message", message)
            add("data", data ?: JsonNull.INSTANCE)
            if (pagination != null) add("pagination", pagination)
        }

    internal fun ok(data: JsonElement?, message: String = "Success", pagination: JsonObject? = null) =
        Answer(200, envelope(200, message, data, pagination))

    internal fun fail(message: String) = Answer(200, envelope(0, message))

    // ---- store helpers (called under the server's lock) ----

    internal fun list(collection: String) = collections.getOrPut(collection) { ArrayList() }

    internal fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    internal fun find(collection: String, vararg keys: String, value: String?) =
        list(collection).firstOrNull { item -> keys.any { value != null && item.str(it) == value } }

    internal fun newId() = UUID.randomUUID().toString()

    internal fun JsonObject.publicCopy() = deepCopy().apply { remove("user_token"); remove("token_issued_at") }

    internal fun JsonObject.putAll(values: Map<String, String>) = values.forEach { (key, value) -> add(key, parseValue(value)) }

    /** A form value that is JSON (a list or an object) is kept as JSON, anything else as text. */
    internal fun parseValue(value: String): JsonElement =
        if (value.startsWith("[") || value.startsWith("{")) runCatching { JsonParser.parseString(value) }.getOrElse { Gson().toJsonTree(value) }
        else Gson().toJsonTree(value)

    internal fun <T> pageOf(items: List<T>, page: Int, perPage: Int): Pair<List<T>, Boolean> {
        val from = ((page - 1) * perPage).coerceIn(0, items.size)
        val to = (from + perPage).coerceAtMost(items.size)
        return items.subList(from, to) to (to < items.size)
    }

    /** Old API lists: the page in data, {page, nextpage} beside it (nextpage 0 on the last page). */
    internal fun oldPage(items: List<JsonObject>, page: Int, perPage: Int = 10): Answer {
        val (slice, more) = pageOf(items, page, perPage)
        val pagination = JsonObject().apply { addProperty("page", page); addProperty("nextpage", if (more) page + 1 else 0) }
        return ok(JsonArray().apply { slice.forEach { add(it) } }, pagination = pagination)
    }

    /** Workout API lists: data {<name>: [...], pagination {current_page, next_page, per_page, total}}. */
    internal fun newPage(name: String, items: List<JsonElement>, page: Int, perPage: Int): Answer {
        val (slice, more) = pageOf(items, page, perPage)
        val pagination = JsonObject().apply {
            addProperty("current_page", page)
            add("next_page", if (more) JsonPrimitive(page + 1) else JsonNull.INSTANCE)
            addProperty("per_page", perPage)
            addProperty("total", items.size)
        }
        return ok(JsonObject().apply { add(name, JsonArray().apply { slice.forEach { add(it) } }); add("pagination", pagination) })
    }

    internal fun matches(text: String?, search: String?) =
        search.isNullOrEmpty() || search == "null" || text?.contains(search, ignoreCase = true) == true

    // ---- routes: one per ApiClient call ----

    internal fun on(method: String, path: String, open: Boolean = false, handle: (Call) -> Answer) {
        routes.add(Route(method, path.split('/'), open, handle))
    }

    // Each part of the app adds its calls in a file of its own (internal fun StandInApiServer.xRoutes()),
    // called from here.
    init {
        on("GET", "clients/{uuid}/token") { c ->
            val client = find("users", "uuid", value = c.params["uuid"]) ?: return@on fail("Client not found")
            if (client.str("coach_uuid") != c.caller?.str("uuid")) fail("This client is not yours")
            else ok(JsonObject().apply { addProperty("token", client.str("user_token")) })
        }
        on("GET", "clients/{uuid}") { c ->
            find("users", "uuid", value = c.params["uuid"])?.let { ok(it.publicCopy()) } ?: fail("Client not found")
        }
        on("GET", "clients/{uuid}/check-ins") { c ->
            val checkIns = list("check_ins").filter { it.str("user_uuid") == c.params["uuid"] }
                .sortedByDescending { it.get("date_utc")?.asLong ?: 0L }
            if (checkIns.isEmpty()) fail("No check-ins found") else oldPage(checkIns, c.page())
        }
        on("GET", "check-ins/{uuid}") { c ->
            find("check_ins", "uuid", "id", value = c.params["uuid"])?.let { ok(it) } ?: fail("Check-in not found")
        }
        on("DELETE", "check-ins/{id}") { c ->
            val checkIn = find("check_ins", "id", "uuid", value = c.params["id"]) ?: return@on fail("Check-in not found")
            list("check_ins").remove(checkIn)
            ok(null, "Check-in deleted")
        }
        on("POST", "check-ins/{uuid}/complete") { c ->
            val checkIn = find("check_ins", "uuid", "id", value = c.params["uuid"]) ?: return@on fail("Check-in not found")
            checkIn.addProperty("is_completed", "1")
            ok(checkIn, "Check-in completed")
        }
        on("GET", "qna/{uuid}") { c ->
            list("qna").firstOrNull { it.str("uuid") == c.params["uuid"] && it.str("user_uuid") == c.query("client_uuid") }
                ?.let { ok(it) } ?: fail("Q&A not found")
        }
        on("GET", "forms/check-in/{uuid}") { c -> form("check-in", c) }
        on("GET", "forms/qna/{uuid}") { c -> form("qna", c) }
        on("GET", "clients/{uuid}/progress-photos") { c ->
            ok(JsonArray().apply { list("progress_photos").filter { it.str("user_uuid") == c.params["uuid"] }.forEach { add(it) } })
        }
        on("GET", "plans/{type}/{id}") { c -> plan(c)?.let { ok(it) } ?: fail("Plan not found") }
        on("DELETE", "plans/{type}/{id}") { c ->
            val plan = plan(c) ?: return@on fail("Plan not found")
            list("plans").remove(plan)
            ok(null, "${c.query("title") ?: plan.str("title")} deleted")
        }
        on("POST", "plans/{type}/{id}/delete-documents") { c ->
            val plan = plan(c) ?: return@on fail("Plan not found")
            val gone = runCatching { JsonParser.parseString(c.form("files")).asJsonArray.map { it.toString() } }.getOrElse { emptyList() }
            val kept = JsonArray().apply { plan.getAsJsonArray("documents")?.filter { it.toString() !in gone }?.forEach { add(it) } }
            plan.add("documents", kept)
            plan.add("document_attached", kept.lastOrNull())
            ok(plan, "Documents deleted")
        }
        on("POST", "plans/{method}") { c -> savePlan(c) }
        on("POST", "clients/{uuid}/notes") { c -> saveUserField(c, "coach_notes") }
        on("POST", "clients/{uuid}/cardio-notes") { c -> saveUserField(c, "cardio_notes") }
        on("GET", "videos") { c -> oldPage(list("videos").filter { matches(it.str("title"), c.query("search")) }, c.page()) }
        on("GET", "feature-flags", open = true) {
            ok(JsonObject().apply { add("feature_flags", settings.get("feature_flags") ?: JsonObject()) })
        }

        on("GET", "workout/clients/{uuid}/programs") { c ->
            val programs = JsonArray().apply { list("programs").filter { it.str("user_uuid") == c.params["uuid"] }.forEach { add(it) } }
            ok(JsonObject().apply { add("assigned_program", programs) }, if (programs.size() == 0) "No workout program is assigned to user" else "Success")
        }
        on("GET", "workout/programs/{uuid}/saved-workouts") { c ->
            val workouts = list("saved_workouts").filter { it.str("plan_uuid") == c.params["uuid"] }
            newPage("workouts", workouts, c.page(), c.query("per_page")?.toIntOrNull() ?: 12)
        }
        on("POST", "workout/programs/replicate") { c ->
            val source = find("programs", "uuid", value = c.form("plan_uuid")) ?: return@on fail("Program not found")
            val copy = source.deepCopy().apply {
                addProperty("uuid", newId())
                addProperty("user_uuid", c.form("user_id") ?: c.caller?.str("uuid"))
                addProperty("owner_uuid", c.caller?.str("uuid"))
                addProperty("source_uuid", source.str("uuid"))
            }
            put("programs", copy)
            ok(JsonObject().apply { addProperty("plan_uuid", copy.str("uuid")) }, "Program replicated")
        }
        on("GET", "workout/programs/{uuid}/edit-check") { c ->
            val program = find("programs", "uuid", value = c.params["uuid"]) ?: return@on fail("Program not found")
            val owner = program.str("owner_uuid")
            ok(JsonObject().apply {
                addProperty("child_coach_editing_others_plan", if (owner != null && owner != c.caller?.str("uuid")) 1 else 0)
                addProperty("assigned_to", list("programs").count { it.str("source_uuid") == program.str("uuid") || (it === program && it.str("user_uuid") != null) })
            })
        }
        on("DELETE", "workout/programs/{uuid}") { c ->
            val program = find("programs", "uuid", value = c.params["uuid"]) ?: return@on fail("Program not found")
            list("programs").remove(program)
            ok(null, "Program deleted")
        }
        on("GET", "workout/days/{uuid}") { c ->
            find("workout_days", "uuid", value = c.params["uuid"])?.let { ok(JsonObject().apply { add("workout_day", it) }) }
                ?: fail("Workout not found")
        }
        on("POST", "workout/logs") { c ->
            val log = JsonObject().apply {
                putAll(c.request.form)
                addProperty("logid", newId())
                if (str("user_uuid") == null) addProperty("user_uuid", c.caller?.str("uuid"))
            }
            put("logs", log)
            ok(log, "Workout logged")
        }
        on("POST", "workout/logs/{logid}") { c ->
            val log = find("logs", "logid", value = c.params["logid"]) ?: return@on fail("Workout log not found")
            log.putAll(c.request.form)
            ok(log, "Workout log updated")
        }
        on("GET", "workout/logs/{logid}") { c -> workoutLog(c)?.let { ok(it) } ?: fail("Workout log not found") }
        on("DELETE", "workout/logs/{logid}") { c ->
            val log = workoutLog(c) ?: return@on fail("Workout log not found")
            list("logs").remove(log)
            ok(null, "Workout log deleted")
        }
        on("GET", "workout/exercises") { c ->
            val exercises = list("exercises").filter { it.str("uuid") != c.query("exercise_uuid") && exerciseMatches(it, c.query("type"), c.query("search")) }
            newPage("exercises", exercises, c.page(), 12)
        }
        on("GET", "workout/tags") { c ->
            val tags = list("tags").mapNotNull { it.str("name") }.filter { matches(it, c.query("search")) }.map { Gson().toJsonTree(it) }
            newPage("tags", tags, c.page(), c.query("per_page")?.toIntOrNull() ?: 12)
        }
        // the health-data service (HEALTH_DATA_URL) answers in its own shape, not the envelope
        on("POST", "health-data/submit-healthdata") { c ->
            val id = newId()
            put("health_data", JsonObject().apply { addProperty("id", id); add("body", c.json) })
            val result = JsonObject().apply { addProperty("MessageId", id) }
            val meta = JsonObject().apply { addProperty("RequestId", newId()) }
            Answer(200, JsonObject().apply { add("SendMessageResponse", JsonObject().apply { add("ResponseMetadata", meta); add("SendMessageResult", result) }) })
        }
        chatRoutes()
        checkInRoutes()
        dashboardRoutes()
        coachRoutes()
        startRoutes()
        notificationRoutes()
        profileRoutes()
    }

    internal fun form(kind: String, c: Call) =
        list("forms").firstOrNull { it.str("uuid") == c.params["uuid"] && it.str("kind") == kind }?.let { ok(it) } ?: fail("Form not found")

    internal fun plan(c: Call) =
        list("plans").firstOrNull { it.str("section") == c.params["type"] && (it.str("uuid") == c.params["id"] || it.str("planId") == c.params["id"]) }
            ?: if (c.params["type"] == "wp") workoutProgram(c.params["id"]) else null

    internal fun workoutLog(c: Call) =
        list("logs").firstOrNull { it.str("logid") == c.params["logid"] && it.str("user_uuid") == c.query("user_uuid") }

    internal fun saveUserField(c: Call, field: String): Answer {
        val user = find("users", "uuid", value = c.params["uuid"]) ?: return fail("Client not found")
        if (c.form("notes").isNullOrBlank()) return fail("The notes field is required.")
        user.addProperty(field, c.form("notes"))
        return ok(user.publicCopy(), "Saved")
    }

    /** method: add|edit + diet|workout|supplement + "plan"; plans are kept by section (dp, wp, sp) and uuid. */
    internal fun savePlan(c: Call): Answer {
        val method = c.params["method"] ?: ""
        val kinds = mapOf("diet" to ("dp" to "diet_uuid"), "workout" to ("wp" to "workout_uuid"), "supplement" to ("sp" to "supplement_id"))
        val (section, idField) = kinds.entries.firstOrNull { method.contains(it.key) }?.value ?: return fail("Unknown plan method")
        val plan = if (method.startsWith("edit")) {
            list("plans").firstOrNull { it.str("section") == section && it.str("uuid") == c.form(idField) }
                ?: find("programs", "uuid", value = c.form(idField)).takeIf { section == "wp" } ?: return fail("Plan not found")
        } else {
            put("plans", JsonObject().apply { addProperty("section", section); addProperty("uuid", newId()); addProperty("owner_uuid", c.caller?.str("uuid")) })
        }
        plan.putAll(c.request.form - idField)
        if (c.files.isNotEmpty()) {
            val documents = plan.getAsJsonArray("documents") ?: JsonArray().also { plan.add("documents", it) }
            c.files.forEach { documents.add(it) }
            plan.add("document_attached", documents.last())
        }
        return ok(plan, "Plan saved")
    }

    // ---- the exchange ----

    private fun respond(exchange: HttpExchange) {
        val answer = try {
            synchronized(this) { answer(exchange) }
        } catch (e: Exception) {
            Answer(500, envelope(0, "Server error: ${e.message}"))
        }
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.httpCode, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Answer {
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val files = ArrayList<String>()
        val form = when {
            contentType.startsWith("application/x-www-form-urlencoded") -> decode(String(body))
            contentType.startsWith("multipart/form-data") -> multipart(body, contentType.substringAfter("boundary="), files)
            else -> emptyMap()
        }
        val request = RecordedRequest(
            exchange.requestMethod,
            exchange.requestURI.path.trim('/').removePrefix(basePath).trim('/'),
            queryMap(exchange.requestURI.rawQuery),
            exchange.requestHeaders.entries.associate { (key, values) -> key.lowercase() to values.toList() },
            form,
        )
        recorded.add(request)

        settings.get("maintenance_message")?.takeIf { !it.isJsonNull }?.let { return Answer(200, envelope(-2, it.asString)) }
        val minVersion = settings.get("min_app_version")?.takeIf { !it.isJsonNull }?.asString
        if (minVersion != null && olderThan(request.query["app_version"]?.firstOrNull() ?: "", minVersion)) {
            return Answer(200, envelope(-4, "Please update the app"))
        }

        val segments = request.path.split('/')
        for (route in routes) {
            if (route.method != request.method || route.pattern.size != segments.size) continue
            val params = HashMap<String, String>()
            val fits = route.pattern.indices.all { i ->
                val part = route.pattern[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = URLDecoder.decode(segments[i], "UTF-8"); true }
                else part == segments[i]
            }
            if (!fits) continue
            val caller = caller(request)
            if (caller == null && !route.open) return Answer(401, envelope(0, "Unauthenticated"))
            val refreshed = caller?.let { refreshToken(it) }
            val json = if (contentType.startsWith("application/json")) runCatching { JsonParser.parseString(String(body)) }.getOrNull() else null
            val answer = route.handle(Call(request, params, files, json, caller))
            refreshed?.let { answer.body.addProperty("updated_token", it) }
            return answer
        }
        return Answer(404, envelope(0, "No such call: ${request.method} ${request.path}"))
    }

    /** The acting user: the auth-user-token header, else the Authorization bearer token. */
    private fun caller(request: RecordedRequest): JsonObject? {
        val tokens = listOfNotNull(request.header("auth-user-token"), request.header("Authorization")?.removePrefix("Bearer "))
        return tokens.filter { it.isNotEmpty() }.firstNotNullOfOrNull { token -> find("users", "user_token", value = token) }
    }

    /** Replaces a token older than token_lifetime_ms; returns the new one. */
    private fun refreshToken(user: JsonObject): String? {
        val lifetime = settings.get("token_lifetime_ms")?.takeIf { !it.isJsonNull }?.asLong ?: return null
        val issued = user.get("token_issued_at")?.asLong ?: 0L
        if (System.currentTimeMillis() - issued < lifetime) return null
        val token = newId()
        user.addProperty("user_token", token)
        user.addProperty("token_issued_at", System.currentTimeMillis())
        return token
    }

    private fun olderThan(version: String, minimum: String): Boolean {
        val have = version.split('.').map { it.toIntOrNull() ?: 0 }
        val need = minimum.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(have.size, need.size)) {
            val a = have.getOrElse(i) { 0 }
            val b = need.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }

    private fun queryMap(raw: String?): Map<String, List<String>> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.groupBy({ URLDecoder.decode(it.substringBefore('='), "UTF-8") }) {
            URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun decode(raw: String): Map<String, String> = queryMap(raw).mapValues { it.value.last() }

    /** Text parts become form values; file parts add their file name to files. */
    private fun multipart(body: ByteArray, boundary: String, files: MutableList<String>): Map<String, String> {
        val text = String(body, Charsets.ISO_8859_1)
        val values = HashMap<String, String>()
        for (part in text.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (fileName != null) files.add(fileName)
            else values[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        return values
    }
}

/*
 * Part of the STAND-IN backend (see StandInApiServer): the calls of the app's start, sign-in
 * against the stored accounts ("users" with email and password) and the coach's app configuration
 * ("configurations", by coach_uuid). Not part of the app.
 */
package com.valterel.kahunas.stubs.server

internal fun StandInApiServer.startRoutes() {
    on("POST", "login", open = true) { c ->
        val user = find("users", "email", value = c.form("email"))
        if (user == null || user.str("password") != c.form("password")) fail("The email or password is incorrect")
        else ok(user.deepCopy().apply { remove("password"); remove("token_issued_at") }, "Signed in")
    }
    on("GET", "apps/{coach_id}/configuration", open = true) { c ->
        find("configurations", "coach_uuid", value = c.params["coach_id"])?.let { ok(it) } ?: fail("App not found")
    }
}

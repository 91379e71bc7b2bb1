/*
 * STAND-IN server (see StandInApiServer): the workout plan and exercise library rules. Not part of
 * the app.
 */
package com.valterel.kahunas.stubs.server

import com.google.gson.JsonObject

/**
 * A program (collection "programs": uuid, title, user_uuid, workout_plan, default_weight_unit) read
 * as a workout plan: {workout_plan, default_weight_unit}, the plan's uuid being the program's.
 */
internal fun StandInApiServer.workoutProgram(uuid: String?): JsonObject? {
    val program = find("programs", "uuid", value = uuid) ?: return null
    val plan = program.getAsJsonObject("workout_plan")?.deepCopy() ?: JsonObject()
    plan.addProperty("uuid", program.str("uuid"))
    if (plan.get("title") == null) plan.addProperty("title", program.str("title"))
    return JsonObject().apply {
        add("workout_plan", plan)
        add("default_weight_unit", program.get("default_weight_unit"))
    }
}

/**
 * An exercise search: type "tag" finds exercises holding every tag of the comma-separated search
 * (exercise "tags": a list of names); any other type matches the title.
 */
internal fun StandInApiServer.exerciseMatches(exercise: JsonObject, type: String?, search: String?): Boolean {
    if (type != "tag") return matches(exercise.str("title"), search)
    val wanted = search.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val tags = exercise.getAsJsonArray("tags")?.map { it.asString } ?: emptyList()
    return wanted.all { tag -> tags.any { it.equals(tag, ignoreCase = true) } }
}

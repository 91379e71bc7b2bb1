/*
 * Six use cases save, read and remove two KIOUser records in SharedPrefsUtil, one record per key.
 * Saving writes Gson JSON, reading parses it back through readUser, and removing needs no Gson.
 */
package com.valterel.kahunas.data.business

import com.valterel.kahunas.base.common.sharedprefs.SharedPrefsUtil
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

/** The signed-in user's profile, and the client a coach is viewing the app as, each kept as JSON. */
private const val KEY_CURRENT_USER = "kCurrentUser"
private const val KEY_VISITED_CLIENT = "kCurrentUserViewAsClient"

/**
 * A missing or empty stored string gives null without calling Gson; only non-empty text is parsed.
 */
private fun SharedPrefsUtil.readUser(gson: Gson, key: String): KIOUser? =
    getString(key)?.takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, KIOUser::class.java) }

class SaveCurrentUserUseCase(private val sharedPrefsUtil: SharedPrefsUtil, private val gson: Gson) {
    /**
     * Saving replaces whatever user was stored under this key.
     */
    operator fun invoke(user: KIOUser) = sharedPrefsUtil.save(KEY_CURRENT_USER, gson.toJson(user))
}

class GetCurrentUserUseCase(private val sharedPrefsUtil: SharedPrefsUtil, private val gson: Gson) {
    operator fun invoke(): KIOUser? = sharedPrefsUtil.readUser(gson, KEY_CURRENT_USER)
}

class RemoveCurrentUserUseCase(private val sharedPrefsUtil: SharedPrefsUtil) {
    /**
     * Only the signed-in user's record goes; a stored visited client stays.
     */
    operator fun invoke() = sharedPrefsUtil.remove(KEY_CURRENT_USER)
}

class SetVisitedClientUseCase(private val sharedPrefsUtil: SharedPrefsUtil, private val gson: Gson) {
    /**
     * Overwrites any previously visited client.
     */
    operator fun invoke(user: KIOUser) = sharedPrefsUtil.save(KEY_VISITED_CLIENT, gson.toJson(user))
}

class GetVisitedUserUseCase(private val sharedPrefsUtil: SharedPrefsUtil, private val gson: Gson) {
    operator fun invoke(): KIOUser? = sharedPrefsUtil.readUser(gson, KEY_VISITED_CLIENT)
}

class RemoveVisitedClientUseCase(private val sharedPrefsUtil: SharedPrefsUtil) {
    /**
     * Leaves the signed-in user's record untouched.
     */
    operator fun invoke() = sharedPrefsUtil.remove(KEY_VISITED_CLIENT)
}

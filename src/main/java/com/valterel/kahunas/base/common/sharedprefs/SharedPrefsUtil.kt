/*
 * Wraps one SharedPreferences file in typed save overloads, getters with defaults, and removals.
 * Each write opens its own editor, so two saves are never grouped into one edit.
 */
package com.valterel.kahunas.base.common.sharedprefs

import android.content.SharedPreferences

/**
 * Typed access to one SharedPreferences file. Writes are applied asynchronously except
 * removeWithCommit, which commits at once.
 */
class SharedPrefsUtil(private val preferences: SharedPreferences) {

    fun save(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun save(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun save(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun save(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun save(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()

    fun getLongData(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    /**
     * A missing key returns defaultValue, which is null unless one is passed.
     */
    fun getString(key: String, defaultValue: String? = null): String? = preferences.getString(key, defaultValue)

    /**
     * A missing key reads as 0 by default, the same as a stored 0, so contains is the only way to
     * tell the two apart.
     */
    fun getInt(key: String, defaultValue: Int = 0): Int = preferences.getInt(key, defaultValue)

    fun getStringSet(key: String, defaultValue: Set<String>? = null): Set<String>? =
        preferences.getStringSet(key, defaultValue)

    fun remove(key: String) = preferences.edit().remove(key).apply()

    /**
     * Returns commit's Boolean, which is true once the removal has been written to storage.
     */
    fun removeWithCommit(key: String) = preferences.edit().remove(key).commit()

    /**
     * Clears every key in this file, not just the keys this class wrote.
     */
    fun removeAll() = preferences.edit().clear().apply()

    fun contains(key: String): Boolean = preferences.contains(key)
}

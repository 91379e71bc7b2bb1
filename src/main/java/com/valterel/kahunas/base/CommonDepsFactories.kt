package com.valterel.kahunas.base

import android.content.Context
import com.valterel.kahunas.base.common.sharedprefs.SharedPrefsUtil
import com.google.gson.Gson
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

/** The definitions of commonDeps: one Gson, the app's preferences file (as DataManager opens it), the app context. */
fun commonDepsGson(): Gson = Gson()

/**
 * getSharedPreferences returns one shared instance per name within a process, so every
 * SharedPrefsUtil made here sees the same data.
 */
fun Scope.commonDepsSharedPrefsUtil(): SharedPrefsUtil =
    androidContext().let { SharedPrefsUtil(it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE)) }

/** The Application: commonDeps' own Context definition replaces androidContext()'s, which would then resolve to itself. */
fun Scope.commonDepsContext(): Context = androidApplication()

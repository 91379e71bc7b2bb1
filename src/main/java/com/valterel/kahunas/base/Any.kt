/*
 * Adds isNull to every type, including nullable ones; it is true only for null.
 */
package com.valterel.kahunas.base

fun Any?.isNull(): Boolean = this == null

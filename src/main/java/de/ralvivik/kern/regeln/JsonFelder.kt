/*
 * Lenient readers for JSON fields: missing or non-primitive values give null or false instead of
 * throwing.
 */
package de.ralvivik.kern.regeln

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

/**
 * Only the exact content "true" yields true; a string "true" counts as well.
 */
fun JsonObject.b(k: String): Boolean = (this[k] as? JsonPrimitive)?.contentOrNull == "true"

fun JsonElement.alsObjekt(): JsonObject? = this as? JsonObject

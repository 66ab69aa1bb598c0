package de.ralvivik.app.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Missing key, JSON null, object or array all give null.
 */
internal fun JsonObject.s(k: String): String? =
    (this[k] as? JsonPrimitive)?.contentOrNull

/**
 * Only primitive content "true" gives true; anything else, including absence, is false.
 */
internal fun JsonObject.b(k: String): Boolean =
    (this[k] as? JsonPrimitive)?.contentOrNull == "true"

/** Baut ein JsonObject aus losen Paaren (`null` wird weggelassen). */
fun json(vararg paare: Pair<String, Any?>): JsonObject =
    JsonObject(paare.filter { it.second != null }.toMap().mapValues { wert(it.value) })

/**
 * Other types become JSON strings via toString().
 */
private fun wert(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { wert(it) })
    else -> JsonPrimitive(v.toString())
}

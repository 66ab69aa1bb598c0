/*
 * Holds one serializable step; each Baustein is read and written through BausteinSerializer.
 */
package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * wenn stays raw JSON and is null when absent.
 */
@Serializable
data class Schritt(
    val id: String,
    val titel: Text,
    val haupt: Boolean,
    val bausteine: List<@Serializable(with = BausteinSerializer::class) Baustein>,
    val wenn: JsonElement? = null,
)

package de.ralvivik.kern.pakete

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein zweisprachiger Text: Deutsch und UK-Englisch. */
@Serializable
data class Text(
    val de: String,
    @SerialName("en-GB") val enGB: String,
) {
    /** Welcher Text fuer die gewaehlte Sprache gilt. */
    fun fuer(sprache: String): String = when {
        // Any tag starting with "en" picks English; all other tags, including an empty one, get
        // German.
        sprache.startsWith("en") -> enGB
        else -> de
    }
}

/*
 * Serializable pairing of a code string with its bilingual Text.
 */
package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable

@Serializable
data class SichtPunkt(val code: String, val text: Text)

package de.ralvivik.kern.regeln

import kotlinx.serialization.Serializable

/**
 * Der Inhalt eines Regelpakets.
 */
@Serializable
internal data class RegelpaketInhalt(
    val art: String,
    val regelVersion: String,
    val schnittstelle: Int,
    val globalName: String,
    val code: String,
)

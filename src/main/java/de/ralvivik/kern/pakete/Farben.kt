package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable

/**
 * Farbpalette; alle Farbwerte als Zeichenketten.
 */
@Serializable
data class Farben(
    val hintergrund: String,
    val flaeche: String,
    val text: String,
    val gedaempft: String,
    val linie: String,
    val primaer: String,
    val fehler: String,
    val warnung: String
)

package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable

/**
 * Antwort mit dem Oberflächen-Paket als Dokument samt der Paketversion.
 */
@Serializable
data class OberflaechenAntwort(
    /** Version des Paketvertrags. */
    val paketVersion: String,
    /** Das Paketdokument als Text. */
    val dokument: String,
)

package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable

/** Antwort auf den Offline-Nachweis-Antrag. */
@Serializable
data class OfflineNachweisAntwort(
    /** Datum, bis zu dem der Nachweis gilt. */
    val gueltigBis: String,
    /** Der signierte Offline-Nachweis. */
    val dokument: String,
)

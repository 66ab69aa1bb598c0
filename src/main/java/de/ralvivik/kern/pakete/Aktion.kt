package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable

/** Eine Aktion mit Methode, Pfad und Offline-Hinweis. */
@Serializable
data class Aktion(val methode: String, val pfad: String, val offline: Boolean) {
    /** Der Pfad mit eingesetzter Ereignis-ID. */
    fun pfadFuer(ereignisId: String): String = pfad.replace("{ereignisId}", ereignisId)
}

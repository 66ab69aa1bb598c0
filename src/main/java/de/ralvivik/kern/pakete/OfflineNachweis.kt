package de.ralvivik.kern.pakete

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Offline-Nachweis mit Nutzer, Rolle, Gerät und Gültigkeitszeitraum.
 * [ausgestelltAm] und [gueltigBis] sind ISO-8601-Zeitpunkte als Text.
 */
@Serializable
data class OfflineNachweis(
    val art: String,
    val version: Int,
    val nutzerId: String,
    val email: String,
    val rolle: String,
    val geraetId: String,
    val ausgestelltAm: String,
    val gueltigBis: String,
) {
    /** Ist der Nachweis zum Zeitpunkt [jetzt] noch gültig? */
    fun gueltig(jetzt: Instant = Instant.now()): Boolean =
        jetzt.isBefore(Instant.parse(gueltigBis))
}

package de.ralvivik.kern.pakete

import de.ralvivik.kern.signatur.Signaturpruefer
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

/** Öffnet den signierten Offline-Nachweis mit dem Prüfer und stellt sicher,
 *  dass das Dokument tatsächlich ein Offline-Nachweis ist.
 */
fun ladeOfflineNachweis(dokument: String, pruefer: Signaturpruefer): OfflineNachweis {
    // Decoding only runs on text returned by the signature check.
    val text = pruefer.oeffneText(dokument)
    val nachweis = ralvivikJson.decodeFromString(OfflineNachweis.serializer(), text)
    // Rejects validly signed documents of any other kind.
    if (nachweis.art != "ralvivik-offline-nachweis") {
        throw PaketFehler("Kein Offline-Nachweis: ${nachweis.art}")
    }
    return nachweis
}

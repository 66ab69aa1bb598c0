package de.ralvivik.app.sync

import de.ralvivik.app.daten.AppZustand
import de.ralvivik.app.daten.Datenbank
import de.ralvivik.kern.api.Abruf
import de.ralvivik.kern.api.RalvivikApi
import de.ralvivik.kern.pakete.ladeOberflaeche
import de.ralvivik.kern.regeln.ladeRegelpaket
import de.ralvivik.kern.signatur.Signaturpruefer
import de.ralvivik.kern.sync.OutboxSender

/**
 * Ein Abgleich mit dem Server: erst die Outbox senden, dann die drei Pakete holen, die die App
 * liest. Ein Netzfehler kommt als IOException heraus.
 */
class Abgleich(
    private val api: RalvivikApi,
    private val datenbank: Datenbank,
    private val zustand: AppZustand,
) {
    suspend fun holeAlles() {
        OutboxSender(api, datenbank).sende()
        // Signierte Pakete werden vor dem Speichern geprüft, damit ein ungültiges kein gültiges ersetzt.
        hole("oberflaeche") { ladeOberflaeche(it.body, pruefer()); it.etag }
        hole("einsatzpaket") { it.etag }
        // Beim Regelpaket ist der Stand die regelVersion, die die Outbox-Aufträge tragen.
        hole("regelpaket") { ladeRegelpaket(it.body, pruefer()).regelVersion }
    }

    private fun pruefer() = Signaturpruefer(requireNotNull(zustand.signaturSchluessel) { "Kein Signaturschlüssel" })

    /** Die gespeicherte Version geht als If-None-Match hinaus; Unveraendert speichert nichts. */
    private suspend fun hole(art: String, version: (Abruf.Neu) -> String?) {
        val abruf = api.hole("/api/mobile/v1/pakete/$art", datenbank.lesePaket(art)?.version)
        if (abruf is Abruf.Neu) datenbank.speicherePaket(art, version(abruf), abruf.body)
    }
}

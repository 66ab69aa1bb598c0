package de.ralvivik.kern.sync

import de.ralvivik.kern.api.RalvivikApi
import de.ralvivik.kern.pakete.ralvivikJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.IOException

/** Methode für Foto-Einträge: der Körper trägt nur den Verweis auf die Datei;
 *  die Bilddaten holt der Sender erst beim Senden aus dem Speicher. */
const val METHODE_DATEI = "DATEI"

/**
 * Sendet die fälligen Einträge der Outbox an den Server. Wiederholen,
 * Wartezeiten und das Einsetzen der Servernummern in die Pfade entscheidet
 * der [Outbox]-Kern. Die Charge hält an, sobald der Server eine erneute
 * Anmeldung verlangt.
 */
class OutboxSender(
    private val api: RalvivikApi,
    private val speicher: OutboxSpeicher,
    private val uhr: () -> Long = System::currentTimeMillis,
) {
    /**
     * Bearbeitet alle gerade fälligen Einträge und liefert die Bilanz –
     * mit `anmeldungNoetig`, wenn die Charge deswegen anhielt.
     */
    suspend fun sende(): Bilanz {
        // Entries skipped for a missing predecessor or an unresolvable path land in none of these
        // counts and stay due for a later batch.
        var uebertragen = 0
        var spaeter = 0
        var fehlgeschlagen = 0
        // Servernummern bereits übertragener Einträge, damit abhängige
        // Einträge derselben Charge sie verwenden können
        val server = speicher.aufgeloest().toMutableMap()

        for (eintrag in speicher.faellige(uhr())) {
            // Abhängige Einträge warten, bis ihr Vorgänger eine Servernummer hat
            val vorgaenger = eintrag.abhaengigVon
            // The check uses only numbers known so far, so a predecessor earlier in this same
            // batch unblocks its dependents at once.
            if (vorgaenger != null && vorgaenger !in server) continue
            // Pfad mit den Servernummern füllen; geht das nicht, bleibt der Eintrag liegen
            val pfad = Outbox.loesePfad(eintrag.pfadVorlage, server) ?: continue

            var antwort: Pair<Int, String?>?
            var fotoverweis: String? = null
            if (eintrag.methode == METHODE_DATEI) {
                val daten = eintrag.koerper?.let { ralvivikJson.parseToJsonElement(it) as? JsonObject }
                fotoverweis = daten?.feldAus("verweis")
                // The outer catch covers reading the image from storage. The inner one covers only
                // the upload.
                antwort = try {
                    val bilddaten = fotoverweis?.let { speicher.datei(it) }
                    // Ohne Bilddaten kein Versuch: der Eintrag gilt als fehlgeschlagen
                    if (bilddaten == null) {
                        speicher.fehlgeschlagen(eintrag.localId, "Foto ist auf dem Gerät nicht mehr vorhanden")
                        fehlgeschlagen++
                        continue
                    }
                    try {
                        api.sendeDatei(
                            pfad,
                            daten?.feldAus("dateiname") ?: "foto.jpg",
                            daten?.feldAus("mime") ?: "image/jpeg",
                            bilddaten,
                            eintrag.localId,
                        )
                    } catch (e: IOException) {
                        null // keine Antwort
                    }
                } catch (e: IOException) {
                    // Datei nicht lesbar: wie ohne Antwort behandeln
                    fotoverweis = null
                    null
                }
            } else {
                antwort = try {
                    // Every retry of this entry sends the same localId as clientRequestId.
                    api.sende(eintrag.methode, pfad, mitAuftragskennung(eintrag.koerper, eintrag.localId))
                } catch (e: IOException) {
                    null // keine Antwort
                }
            }

            // A null status means no response at all.
            val ausgang = Outbox.entscheide(antwort?.first, Outbox.istAbschluss(pfad))
            when (ausgang) {
                Ausgang.UEBERTRAGEN -> {
                    // Die Servernummer merken, damit abhängige Einträge sie nutzen können
                    val neueNummer = antwort?.second?.idAus()
                    speicher.uebertragen(eintrag.localId, neueNummer)
                    // Without an id in the response, dependents of this entry keep waiting.
                    if (neueNummer != null) server[eintrag.localId] = neueNummer
                    // The photo file is released only after a successful upload.
                    fotoverweis?.let { speicher.dateiErledigt(it) }
                    uebertragen++
                }
                // Stops the whole batch. Later due entries stay untouched, and the counts so far
                // are returned.
                Ausgang.ANMELDUNG_NOETIG -> return Bilanz(uebertragen, spaeter, fehlgeschlagen, true)
                Ausgang.ABSCHLUSS_PRUEFEN -> {
                    // Den Auftrag nachladen: steht er auf COMPLETED, ist der
                    // Abschluss angekommen
                    val pruefPfad = pfad.removeSuffix("/complete")
                    val pruefAntwort = try { api.sende("GET", pruefPfad, null) } catch (e: IOException) { null }
                    // Needs both status 200 and "COMPLETED". Anything else, including no response,
                    // counts as rejected.
                    val erledigt = pruefAntwort?.first == 200 && pruefAntwort.second.feld("status") == "COMPLETED"
                    if (erledigt) {
                        speicher.uebertragen(eintrag.localId, null)
                        uebertragen++
                    } else {
                        // The reason comes from the original completion response, not from the
                        // check.
                        val grund = antwort?.second?.feld("error") ?: "Abschluss abgelehnt"
                        speicher.fehlgeschlagen(eintrag.localId, grund)
                        fehlgeschlagen++
                    }
                }
                Ausgang.SPAETER -> {
                    val versuche = eintrag.versuche + 1
                    // Both the wait and the stored attempt count use the incremented count.
                    val naechsterVersuch = uhr() + Outbox.wartezeitMs(versuche)
                    // A null response is reported as no connection, otherwise as "HTTP 503", for
                    // example.
                    val grund = antwort?.let { "HTTP ${it.first}" } ?: "keine Verbindung"
                    speicher.spaeter(eintrag.localId, versuche, naechsterVersuch, grund)
                    spaeter++
                }
                Ausgang.FEHLGESCHLAGEN -> {
                    // 409 beim Anlegen: auf dem Server ist schon eine Wartung offen
                    val grund = if (antwort?.first == 409 &&
                        Outbox.istAnlegen(eintrag.methode, pfad)
                    ) Outbox.OFFENER_ENTWURF
                    else antwort?.second?.feld("error") ?: "HTTP ${antwort?.first}"
                    speicher.fehlgeschlagen(eintrag.localId, grund)
                    fehlgeschlagen++
                }
            }
        }
        return Bilanz(uebertragen, spaeter, fehlgeschlagen, false)
    }

    /**
     * Ergänzt einen JSON-Objekt-Körper um `clientRequestId` mit der lokalen
     * Kennung, sofern er noch keine trägt. Sonst, oder wenn der Körper kein
     * JSON-Objekt ist, bleibt er unverändert.
     */
    private fun mitAuftragskennung(koerper: String?, localId: String): String? {
        if (koerper == null) return null
        // A body that fails to parse, or is not an object, is sent unchanged.
        val objekt = runCatching { ralvivikJson.parseToJsonElement(koerper) as? JsonObject }
            .getOrNull() ?: return koerper
        if (objekt.containsKey("clientRequestId")) return koerper
        // For example, {"a":1} with localId "x" becomes {"a":1,"clientRequestId":"x"}.
        return JsonObject(objekt + ("clientRequestId" to JsonPrimitive(localId))).toString()
    }

    private fun String.idAus(): String? = feld("id")

    /** Liest ein einfaches Feld aus einer JSON-Antwort; null, wenn es fehlt
     *  oder der Text kein JSON-Objekt ist. */
    private fun String.feld(name: String): String? =
        try {
            ((ralvivikJson.parseToJsonElement(this) as? JsonObject)
                ?.get(name) as? JsonPrimitive)?.contentOrNull
        } catch (e: Exception) {
            // Any parse error yields null instead of aborting the batch.
            null
        }

    private fun JsonObject.feldAus(name: String): String? =
        (get(name) as? JsonPrimitive)?.contentOrNull

    data class Bilanz(
        val uebertragen: Int,
        val spaeter: Int,
        val fehlgeschlagen: Int,
        val anmeldungNoetig: Boolean,
    )
}

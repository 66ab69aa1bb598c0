package de.ralvivik.app.ui

import androidx.compose.runtime.MutableState
import de.ralvivik.kern.pakete.ralvivikJson
import de.ralvivik.kern.regeln.ElektrocheckDaten
import de.ralvivik.kern.regeln.Regeln
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Lässt die Regeln die eingegebenen Messungen bewerten und legt das Ergebnis in [bewertung] ab.
 * Schlägt die Bewertung fehl, enthält das Ergebnis ok=false und die Fehlermeldung.
 */
internal suspend fun elektrocheckBewertung(
    kontext: WartungKontext,
    daten: ElektrocheckDaten,
    messungen: List<ElektrocheckDaten.Messung>,
    wert: (String) -> String?,
    bewertung: MutableState<JsonObject>,
) {
    // Assigned on every path but cancellation, so an earlier result never survives a failed
    // evaluation.
    bewertung.value =
        try {
            val regeln: Regeln = kontext.regeln!!
            val antwort =
                regeln.elektrocheck(daten.bewertungsEingabe(messungen, wert("ec.pm")).toString())
            // A reply that is valid JSON but not an object fails this cast and is caught below.
            ralvivikJson.parseToJsonElement(antwort) as JsonObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            buildJsonObject {
                put("ok", JsonPrimitive(false))
                // Exceptions without a message still get a non-empty error text.
                put(
                    "error",
                    JsonPrimitive(
                        e.message ?: "Bewertung fehlgeschlagen",
                    ),
                )
            }
        }
}

package de.ralvivik.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.ralvivik.kern.regeln.ElektrocheckDaten
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Elektrocheck: Prüfmittel, ein Messwert je anwendbarem Grenzwert (mit „>“ für „größer als“),
 * Offline-Bewertung durch die Regeln und Speichern als Prüflauf.
 */
@Composable
internal fun ElektrocheckMaske(
    kontext: WartungKontext,
    texte: Texte,
    wert: (String) -> String?,
    aendere: (String, String?) -> Unit,
    gespeichert: (String) -> Unit,
) {
    val daten = kontext.elektrocheck
    val scope = rememberCoroutineScope()
    val bewertung = remember { mutableStateOf(JsonObject(emptyMap())) }
    Karte {
        Text("Elektrocheck", style = MaterialTheme.typography.titleSmall)
        if (daten == null) {
            Text("Keine elektrische Konfiguration für dieses Gerät im Einsatzpaket.")
            return@Karte
        }
        Auswahl(daten.pruefmittel.map { it.id to it.name }, wert("ec.pm")) { aendere("ec.pm", it) }
        daten.anwendbar.forEachIndexed { i, grenzwert ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    selected = wert("ec.gt.$i") != null,
                    onClick = { aendere("ec.gt.$i", if (wert("ec.gt.$i") == null) "ja" else null) },
                    label = arrowLabel,
                )
                Feld(s(grenzwert, "label") ?: s(grenzwert, "measurementDefinitionId").orEmpty(), wert("ec.w.$i"), zahl = true) {
                    aendere("ec.w.$i", it)
                }
            }
        }
        val messungen = daten.anwendbar.mapIndexed { i, grenzwert ->
            ElektrocheckDaten.Messung(grenzwert, wert("ec.w.$i")?.replace(',', '.')?.toDoubleOrNull(), wert("ec.gt.$i") != null)
        }
        OutlinedButton(
            onClick = { scope.launch { elektrocheckBewertung(kontext, daten, messungen, wert, bewertung) } },
            modifier = Modifier.fillMaxWidth(),
            content = offlineRateLabel,
        )
        s(bewertung.value, "overallResult")?.let { Text("${texte("offline.bewertet")}: $it") }
        s(bewertung.value, "error")?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val pruefmittel = wert("ec.pm")
        Button(
            onClick = {
                kontext.reiheEin(
                    "POST",
                    "/api/service-events/{ereignisId}/electrical-test-runs",
                    daten.speicherKoerper(messungen, pruefmittel!!, WartungKontext.jetztIso()),
                )
                (listOf("ec.pm") + daten.anwendbar.indices.flatMap { listOf("ec.w.$it", "ec.gt.$it") })
                    .forEach { aendere(it, null) }
                bewertung.value = JsonObject(emptyMap())
                gespeichert("Elektrocheck")
            },
            enabled = pruefmittel != null && messungen.any { it.wert != null },
            modifier = Modifier.fillMaxWidth(),
            content = saveElectroLabel,
        )
    }
}

/** Messläufe: ein Wert je Position jedes Messpunkts, mit optischem Prüfmittel. */
@Composable
internal fun MessungenMaske(
    kontext: WartungKontext,
    wert: (String) -> String?,
    aendere: (String, String?) -> Unit,
    gespeichert: (String) -> Unit,
) {
    val messpunkte = kontext.messpunkte()
    Karte {
        Text("Messungen", style = MaterialTheme.typography.titleSmall)
        Auswahl(kontext.pruefmittelOptisch(), wert("ml.pm")) { aendere("ml.pm", it) }
        messpunkte.forEachIndexed { i, punkt ->
            Text(
                punkt.name + (punkt.einheit?.let { " ($it)" } ?: "") + if (punkt.pflicht) " *" else "",
                style = MaterialTheme.typography.bodyMedium,
            )
            punkt.positionen.forEach { position ->
                Feld(position.name, wert("ml.$i.${position.id}"), zahl = true) { aendere("ml.$i.${position.id}", it) }
            }
        }
        val felder = messpunkte.flatMapIndexed { i, punkt -> punkt.positionen.map { "ml.$i.${it.id}" } }
        Button(
            onClick = {
                messpunkte.forEachIndexed { i, punkt ->
                    val werte = punkt.positionen.mapNotNull { position ->
                        wert("ml.$i.${position.id}")?.replace(',', '.')?.toDoubleOrNull()
                            ?.let { json("positionId" to position.id, "value" to it) }
                    }
                    if (werte.isEmpty()) return@forEachIndexed
                    kontext.reiheEin(
                        "POST",
                        "/api/service-events/{ereignisId}/measurement-runs",
                        json(
                            "measurementDefinitionId" to punkt.definitionId,
                            "spectrumId" to punkt.spektrumId,
                            "instrumentId" to wert("ml.pm"),
                            "values" to werte,
                        ),
                    )
                }
                (felder + "ml.pm").forEach { aendere(it, null) }
                gespeichert("Messungen")
            },
            enabled = felder.any { wert(it) != null },
            modifier = Modifier.fillMaxWidth(),
            content = saveMeasurementsLabel,
        )
    }
}

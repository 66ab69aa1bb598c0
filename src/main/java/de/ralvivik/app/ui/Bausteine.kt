/*
 * Renders the form sections of a service visit from a list of Baustein blocks, skipping any block
 * whose condition fails against the view context. All input lives in one flat JsonObject draft
 * keyed by field strings. The composables read that draft through a local lookup and report every
 * edit through the aendere callback, so the caller owns the state and recomposes with a new draft.
 * Each save button collects its draft values into JSON, queues them through
 * WartungKontext.reiheEin, often clears the fields it used, and reports a label through
 * gespeichert. Feld, Karte, Auswahl and Speichern give every block the same input, card,
 * chip-choice and one-shot save behaviour.
 */
package de.ralvivik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.ralvivik.kern.pakete.Baustein
import de.ralvivik.kern.regeln.Sichtbarkeit
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.math.BigDecimal
import java.util.Locale

/**
 * Rendert einen Abschnitt aus seinen Bausteinen. Bausteine, die laut ihrer `wenn`-Bedingung nicht
 * sichtbar sind, werden übersprungen; alle übrigen lesen und schreiben über den [entwurf] und reihen
 * ihre Daten beim Speichern über [kontext] ein.
 */
@Composable
fun Bausteine(
    bausteine: List<Baustein>,
    sichtKontext: Map<String, Any>,
    sprache: String,
    texte: Texte,
    kontext: WartungKontext,
    entwurf: JsonObject,
    aendere: (String, String?) -> Unit,
    gespeichert: (String) -> Unit,
) {
    // Returns content only for JSON primitives, so a missing key, a JSON null, an object or an
    // array all read as null. The checks below treat null as "not answered".
    fun wert(feld: String): String? = (entwurf[feld] as? JsonPrimitive)?.contentOrNull

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (baustein in bausteine) {
            // Visibility is re-evaluated on every recomposition, so changes in sichtKontext show
            // or hide blocks without extra state. A hidden block keeps its values in the draft.
            if (!Sichtbarkeit.sichtbar(baustein.wenn, sichtKontext)) continue
            when (baustein) {
                is Baustein.Hinweis -> Karte(warnung = baustein.ton == "warnung") {
                    // Localised through fuer with the current sprache, like every block title
                    // below.
                    Text(baustein.text.fuer(sprache))
                }

                is Baustein.Textfeld -> Feld(
                    titel = baustein.titel.fuer(sprache) + if (baustein.pflicht) " *" else "",
                    wert = wert(baustein.feld),
                    mehrzeilig = baustein.mehrzeilig,
                    aendere = { aendere(baustein.feld, it) },
                )

                is Baustein.Unterschrift -> Unterschriftsfeld(
                    baustein.titel.fuer(sprache),
                    wert(baustein.feld) != null,
                ) { aendere(baustein.feld, it) }

                is Baustein.Speichern -> Speichern(baustein.titel.fuer(sprache)) {
                    // The payload holds exactly the fields the block lists, each wrapped as a JSON
                    // primitive of its draft string, so an absent field is sent as JSON null. For
                    // example, felder ["a","b"] with only a="x" set gives {"a":"x","b":null}.
                    val daten = JsonObject(
                        baustein.felder.associateWith { JsonPrimitive(wert(it)) },
                    )
                    // Method and path come from the block's aktion, unlike the fixed paths below.
                    // This branch does not clear its fields afterwards, so the values stay in the
                    // draft.
                    kontext.reiheEin(baustein.aktion.methode, baustein.aktion.pfad, daten)
                    gespeichert(baustein.titel.fuer(sprache))
                }

                is Baustein.Sichtpruefung -> {
                    // Each item stores its result under "sicht.<code>" and its note under
                    // "sicht.<code>.vermerk"; the validity check and the payload below read the
                    // same keys.
                    baustein.punkte.forEach { punkt ->
                        val feldCode = "sicht.${punkt.code}"
                        Karte {
                            Text(punkt.text.fuer(sprache), style = MaterialTheme.typography.bodyMedium)
                            Auswahl(
                                werte = listOf("PASS" to "", "FAIL" to "", "NOT_APPLICABLE" to "entfällt"),
                                wert = wert(feldCode),
                                aendere = { aendere(feldCode, it) },
                            )
                            // The note field appears only while the chosen result is in
                            // vermerkPflichtBei. Switching to another result hides the field but
                            // leaves any typed note in the draft, and that note is still sent.
                            if (wert(feldCode) in baustein.vermerkPflichtBei) {
                                Feld(
                                    "Vermerk *", wert("$feldCode.vermerk"),
                                ) { aendere("$feldCode.vermerk", it) }
                            }
                        }
                    }
                    // Jeder Punkt braucht eine Wahl und, wo verlangt, einen Vermerk, bevor gespeichert
                    // werden kann.
                    val fehltVermerk = baustein.punkte.any { punkt ->
                        val eintrag = wert("sicht.${punkt.code}")
                        // Traced per item: no result blocks saving; a result that needs no note
                        // passes; a result that needs a note blocks until the note is non-blank.
                        // With vermerkPflichtBei = ["FAIL"], an item set to FAIL with the note "
                        // " blocks.
                        when {
                            eintrag == null -> true
                            eintrag !in baustein.vermerkPflichtBei -> false
                            else -> wert("sicht.${punkt.code}.vermerk").isNullOrBlank()
                        }
                    }
                    // With an empty punkte list, any() is false, so the button is enabled and
                    // sends an empty items array.
                    Speichern("Sichtprüfung speichern", aktiv = !fehltVermerk) {
                        // Notes are read for every item, including items whose result needs none,
                        // so absent notes reach json as null.
                        val daten = json(
                            "items" to baustein.punkte.map { punkt ->
                                json(
                                    "itemCode" to punkt.code,
                                    "result" to wert("sicht.${punkt.code}"),
                                    "notes" to wert("sicht.${punkt.code}.vermerk"),
                                )
                            },
                        )
                        kontext.reiheEin(baustein.aktion.methode, baustein.aktion.pfad, daten)
                        gespeichert("Sichtprüfung")
                    }
                }

                is Baustein.Funktionspruefungen -> {
                    // The definitions come from the context, not from the block, and their results
                    // are keyed in the draft by the definition id alone.
                    val pruefpunkte = kontext.funktionspruefungen()
                    // The save button below still renders here, but it stays disabled because
                    // nothing can be answered.
                    if (pruefpunkte.isEmpty()) {
                        Text("Keine Funktionsprüfungen hinterlegt.")
                    }
                    pruefpunkte.forEach { pp ->
                        Karte {
                            Text(pp.name + if (pp.pflicht) " *" else "")
                            Auswahl(
                                werte = listOf(
                                    "PASS" to "", "FAIL" to "", "NOT_POSSIBLE" to "nicht möglich",
                                    "NOT_APPLICABLE" to "entfällt",
                                ),
                                wert = wert("${pp.id}"),
                                aendere = { aendere("${pp.id}", it) },
                            )
                        }
                    }
                    // Only answered definitions are sent. pflicht only adds the asterisk to the
                    // title; saving needs just one answer.
                    val beantwortet = pruefpunkte.filter { wert("${it.id}") != null }
                    Speichern("Funktionsprüfungen speichern", aktiv = beantwortet.isNotEmpty()) {
                        val daten = json(
                            "results" to beantwortet.map { pp ->
                                json("definitionId" to pp.id, "result" to wert("${pp.id}"))
                            },
                        )
                        // The path is handed to reiheEin with its {ereignisId} placeholder as
                        // written.
                        kontext.reiheEin(
                            "POST",
                            "/api/service-events/{ereignisId}/functional-test-results",
                            daten,
                        )
                        // Clearing the sent answers after queuing empties those choices, so the
                        // block can be filled in again for a new save.
                        beantwortet.forEach { pp -> aendere("${pp.id}", null) }
                        gespeichert("Funktionsprüfungen")
                    }
                }

                is Baustein.Betriebsstunden -> Karte {
                    Text("Betriebsstunden / Schaltzyklen", style = MaterialTheme.typography.titleSmall)
                    Feld("Kanal (z.B. Lampe 1)", wert("bs.kanal")) { aendere("bs.kanal", it) }
                    Feld("Betriebsstunden", wert("bs.wert"), zahl = true) { aendere("bs.wert", it) }
                    Feld("Schaltzyklen (optional)", wert("sz.wert"), zahl = true) { aendere("sz.wert", it) }
                    // The channel is trimmed for both the enable check and the payload. "  Lampe 1
                    // " is sent as "Lampe 1", and whitespace alone keeps the button disabled.
                    val kanal = wert("bs.kanal")?.trim().orEmpty()
                    // Either counter is enough to enable saving; the channel is always required.
                    val hatWerte = wert("bs.wert") != null || wert("sz.wert") != null
                    Speichern("Zählerstände speichern", aktiv = kanal.isNotEmpty() && hatWerte) {
                        val messwerte = buildList {
                            // A comma is accepted as the decimal mark, so "12,5" becomes 12.5. A
                            // value that does not parse, such as "1.2.3", is dropped without
                            // notice, so readings can hold one entry or none even though the
                            // button was enabled.
                            wert("bs.wert")?.replace(',', '.')?.toDoubleOrNull()?.let {
                                add(
                                    json(
                                        "channel" to kanal, "value" to it,
                                        "counterType" to "OPERATING_HOURS",
                                    ),
                                )
                            }
                            wert("sz.wert")?.replace(',', '.')?.toDoubleOrNull()?.let {
                                add(
                                    json(
                                        "channel" to kanal, "value" to it,
                                        "counterType" to "SWITCHING_CYCLES",
                                    ),
                                )
                            }
                        }
                        kontext.reiheEin(
                            "POST",
                            "/api/service-events/{ereignisId}/operating-hours",
                            json("readings" to messwerte),
                        )
                        // All three inputs are cleared after queuing, including the channel.
                        listOf("bs.kanal", "bs.wert", "sz.wert").forEach { aendere(it, null) }
                        gespeichert("Zählerstände")
                    }
                }

                is Baustein.Befunde -> Karte {
                    Text("Befund erfassen", style = MaterialTheme.typography.titleSmall)
                    Feld("Beschreibung *", wert("befund.text"), mehrzeilig = true) {
                        aendere("befund.text", it)
                    }
                    Auswahl(
                        werte = listOf(
                            "HINWEIS" to "Hinweis", "MANGEL" to "Mangel",
                            "SICHERHEITSRELEVANTER_MANGEL" to "sicherheitsrelevant",
                        ),
                        wert = wert("befund.schwere"),
                        aendere = { aendere("befund.schwere", it) },
                    )
                    // The extra severe/not-severe choice appears only for MANGEL. Picking another
                    // severity hides it but leaves befund.schwer in the draft.
                    if (wert("befund.schwere") == "MANGEL") {
                        Auswahl(
                            werte = listOf("" to "schwerer Mangel", "nein" to "kein schwerer Mangel"),
                            wert = wert("befund.schwer"),
                            aendere = { aendere("befund.schwer", it) },
                        )
                    }
                    // Photos are kept as one comma-joined string with blank pieces dropped: "a,,b"
                    // gives [a, b], and null gives an empty list.
                    val fotos = wert("befund.fotos")?.split(',')?.filter { it.isNotBlank() }.orEmpty()
                    if (baustein.fotos) {
                        // The first callback appends what it receives to the current list and
                        // writes the joined string back. The second callback passes its text on to
                        // gespeichert.
                        FotoAufnahme(
                            kontext.fotos,
                            baustein.galerie,
                            { aendere("befund.fotos", (fotos + it).joinToString(",")) },
                            { gespeichert(it) },
                        )
                        // The count shows only while photo capture is enabled for this block.
                        if (fotos.isNotEmpty()) {
                            Text("${fotos.size} Foto(s) angehängt", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    val beschreibung = wert("befund.text")
                    Speichern(
                        "Befund speichern",
                        aktiv = !beschreibung.isNullOrBlank() && wert("befund.schwere") != null,
                    ) {
                        // The value returned for the queued finding is passed with each photo to
                        // reiheFotoEin. The finding must therefore be queued before its photos.
                        val befundAuftrag = kontext.reiheEin(
                            "POST",
                            "/api/service-events/{ereignisId}/findings",
                            json(
                                "category" to "Befund",
                                "description" to beschreibung,
                                "severity" to wert("befund.schwere"),
                                "isSevere" to (wert("befund.schwer") == ""),
                            ),
                        )
                        fotos.forEach { kontext.reiheFotoEin(befundAuftrag, it) }
                        // All four finding inputs are cleared, photos included, so the next
                        // finding starts empty.
                        listOf("befund.text", "befund.schwere", "befund.schwer", "befund.fotos")
                            .forEach { aendere(it, null) }
                        gespeichert("Befund")
                    }
                }

                is Baustein.Betreiberinfo -> Karte {
                    Text("Betreiber verweigert …", style = MaterialTheme.typography.titleSmall)
                    Auswahl(
                        werte = listOf(
                            "ACCESS" to "Zugang", "REINSPECTION" to "Nachprüfung",
                            "PERMITTED_INTERVENTION" to "Eingriff", "SIGNATURE" to "Unterschrift",
                        ),
                        wert = wert(""),
                        aendere = { aendere("", it) },
                    )
                    Feld(
                        "Begründung *", wert("bv.text"), mehrzeilig = true,
                    ) { aendere("bv.text", it) }
                    Speichern(
                        "Verweigerung dokumentieren",
                        aktiv = wert("") != null && !wert("bv.text").isNullOrBlank(),
                    ) {
                        // occurredAt is taken when the button is tapped, through
                        // WartungKontext.jetztIso, not when the queued entry is transmitted.
                        kontext.reiheEin(
                            "POST",
                            "/api/service-events/{ereignisId}/operator-refusals",
                            json(
                                "type" to wert(""),
                                "reasonNotes" to wert("bv.text"),
                                "occurredAt" to WartungKontext.jetztIso(),
                            ),
                        )
                        listOf("", "bv.text").forEach { aendere(it, null) }
                        gespeichert("Betreiberinfo")
                    }
                }

                is Baustein.Elektrocheck -> ElektrocheckMaske(
                    kontext,
                    texte,
                    ::wert,
                    aendere,
                    gespeichert,
                )

                is Baustein.Messlaeufe -> MessungenMaske(kontext, ::wert, aendere, gespeichert)

                is Baustein.Massnahmen -> Karte {
                    Text("Maßnahme erfassen", style = MaterialTheme.typography.titleSmall)
                    // The measure types come from the context as code/label pairs and feed the
                    // chip choice directly.
                    val arten = kontext.massnahmenarten()
                    Auswahl(werte = arten, wert = wert(""), aendere = { aendere("", it) })
                    Feld("", wert(""), zahl = true) { aendere("", it) }
                    Feld("Bemerkung", wert("mn.text"), mehrzeilig = true) { aendere("mn.text", it) }
                    // Parts are decoded from the draft string on every recomposition. MaterialWahl
                    // edits go back through teileText, so that string is the only store for the
                    // chosen parts.
                    val teile = teileAus(wert("mn.teile"))
                    // Material picking shows only when the vehicle has stock items. Parts already
                    // in the draft are still sent when it is hidden.
                    if (kontext.lagerartikel.isNotEmpty()) {
                        MaterialWahl(
                            kontext = kontext,
                            teile = teile,
                            suche = wert("mn.suche"),
                            sucheAendern = { aendere("mn.suche", it) },
                            aendern = { nachher -> aendere("mn.teile", teileText(nachher)) },
                        )
                    }
                    Speichern("Maßnahme speichern", aktiv = wert("") != null) {
                        // Each chosen part is sent as article id and count. partsUsed becomes null
                        // when there are none.
                        val teileDaten = teile.map { (artikel, anzahl) ->
                            json("articleId" to artikel, "quantity" to anzahl)
                        }
                        kontext.reiheEin(
                            "POST",
                            "/api/service-events/{ereignisId}/measures",
                            json(
                                "measureTypeId" to wert(""),
                                "quantity" to wert("")?.toIntOrNull()?.takeIf { it > 0 },
                                "notes" to wert("mn.text"),
                                "partsUsed" to teileDaten.takeIf { it.isNotEmpty() },
                            ),
                        )
                        // The material search text is cleared along with the chosen parts and the
                        // remark.
                        listOf("", "", "mn.text", "mn.teile", "mn.suche").forEach { aendere(it, null) }
                        gespeichert("Maßnahme")
                    }
                }

                is Baustein.Unbekannt -> Karte(warnung = true) {
                    Text(texte("app.aktualisieren"))
                }
            }
        }
    }
}

/** Ein Texteingabe-Feld; eine leere Eingabe wird als `null` gemeldet. */
@Composable
internal fun Feld(
    titel: String,
    wert: String?,
    mehrzeilig: Boolean = false,
    zahl: Boolean = false,
    aendere: (String?) -> Unit,
) {
    val tastatur = if (zahl)
        KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
        )
    else KeyboardOptions.Default
    // Clearing the text reports null rather than "", so a cleared field counts as unanswered in
    // the enable checks.
    OutlinedTextField(
        value = wert ?: "",
        onValueChange = { aendere(it.ifEmpty { null }) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(titel) },
        singleLine = !mehrzeilig,
        minLines = if (mehrzeilig) 3 else 1,
        keyboardOptions = tastatur,
    )
}

@Composable
internal fun Karte(warnung: Boolean = false, inhalt: @Composable () -> Unit) {
    // A warning card is tinted with the tertiary colour at 15 % alpha; otherwise it uses the
    // default card colours.
    val farbe = if (warnung) CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.15f),
    ) else CardDefaults.cardColors()
    Card(modifier = Modifier.fillMaxWidth(), colors = farbe) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = { inhalt() })
    }
}

/**
 * Ohne [aktiv] gesperrt. Nach einem Tipp zeigt der Knopf, dass gespeichert wurde, und bleibt gesperrt,
 * bis er wieder freigegeben wird; so wird nicht doppelt gespeichert.
 */
@Composable
private fun Speichern(titel: String, aktiv: Boolean = true, aktion: () -> Unit) {
    // gerade is remembered per call site, so each save button has its own lock.
    var gerade by remember { mutableStateOf(false) }
    // 1,5 s sichtbar, dann freigeben.
    LaunchedEffect(gerade) { if (gerade) { delay(1500); gerade = false } }
    // Traced: a tap at t=0 sets gerade, swaps the label and disables the button. The effect then
    // resets gerade after 1500 ms, and the button is enabled again only if aktiv is still true.
    // Blocks that cleared their fields usually stay disabled at that point.
    Button(
        onClick = {
            if (!gerade) {
                // gerade is set before aktion runs, so the lock is in place even if aktion changes
                // state that triggers recomposition.
                gerade = true
                aktion()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = aktiv && !gerade,
    ) { Text(if (gerade) "Gespeichert – wird übertragen" else titel) }
}

@Composable
internal fun Auswahl(werte: List<Pair<String, String>>, wert: String?, aendere: (String) -> Unit) {
    // Tapping the selected chip reports the same code again; there is no way to deselect a choice
    // here.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        werte.forEach { (code, beschriftung) ->
            FilterChip(
                selected = wert == code,
                onClick = { aendere(code) },
                label = { Text(beschriftung) },
            )
        }
    }
}

/**
 * Material einer Maßnahme aus dem Lager des Fahrzeugs: die gewählten Teile mit Anzahl und eine Suche,
 * über die weitere Lagerartikel hinzukommen.
 */
@Composable
private fun MaterialWahl(
    kontext: WartungKontext,
    teile: List<Pair<String, Int>>,
    suche: String?,
    sucheAendern: (String?) -> Unit,
    aendern: (List<Pair<String, Int>>) -> Unit,
) {
    // anders replaces the count of the matching article only. A count can fall to zero or below,
    // and teileText then drops that entry, so pressing minus at 1 removes the part.
    fun anders(artikel: String, anzahl: Int) =
        aendern(teile.map { if (it.first == artikel) it.first to anzahl else it })
    Text("Material aus ${kontext.fahrzeugName ?: ""}", style = MaterialTheme.typography.labelLarge)
    teile.forEach { (artikel, anzahl) ->
        val ware = kontext.lagerartikel.firstOrNull { it.id == artikel }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$anzahl" + "" + (ware?.name ?: artikel), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = {
                anders(artikel, anzahl - 1)
            }) { Text("−") }
            TextButton(onClick = {
                anders(artikel, anzahl + 1)
            }) { Text("+") }
        }
        // The warning appears when the count exceeds on-board stock, but saving is not blocked.
        // stripTrailingZeros prints a stock of 3.0 as "3".
        if (ware != null && anzahl > ware.bestand)
            Text(
                "" + BigDecimal(ware.bestand.toString()).stripTrailingZeros().toPlainString() + "",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
    }
    OutlinedTextField(
        value = suche ?: "",
        onValueChange = { sucheAendern(it.ifEmpty { null }) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Artikel suchen") },
        singleLine = true,
    )
    // Matching ignores case under Locale.ROOT and checks the name or the article number. Parts
    // already chosen are excluded, and at most six hits are listed.
    val frage = suche?.trim()?.lowercase(Locale.ROOT).orEmpty()
    if (frage.isNotEmpty()) {
        kontext.lagerartikel
            .filter { ware ->
                teile.none { it.first == ware.id } &&
                    (ware.name.lowercase(Locale.ROOT).contains(frage) ||
                        ware.nummer.lowercase(Locale.ROOT).contains(frage))
            }
            .take(6)
            .forEach { treffer ->
                TextButton({
                    // A hit is added with count 1, and the search is cleared so the hit list
                    // closes.
                    aendern(teile + (treffer.id to 1))
                    sucheAendern(null)
                }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "${treffer.name} (${treffer.nummer}" + "" +
                            BigDecimal(treffer.bestand.toString()).stripTrailingZeros().toPlainString() +
                            " an Bord",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
    }
}

/** Lagerzeilen im Entwurf, kompakt als `artikel=anzahl;…`. */
private fun teileAus(text: String?): List<Pair<String, Int>> {
    // No draft entry means no parts.
    if (text == null) return emptyList()
    return text.split(*charArrayOf()).mapNotNull { teil ->
        val zeile = teil.split(*charArrayOf())
        // Any entry that does not split into exactly two pieces is skipped, as is any entry whose
        // count is not a positive integer.
        if (zeile.size != 2) return@mapNotNull null
        zeile[1].toIntOrNull()?.takeIf { it > 0 }?.let { zeile[0] to it }
    }
}

/**
 * Writes "id=count" entries joined by ";" and drops counts of zero or less. [("A",2),("B",0)]
 * gives "A=2", and an empty result becomes null, which clears the draft entry.
 */
private fun teileText(teile: List<Pair<String, Int>>): String? =
    teile.filter { it.second > 0 }.joinToString(";") { "${it.first}=${it.second}" }.ifEmpty { null }

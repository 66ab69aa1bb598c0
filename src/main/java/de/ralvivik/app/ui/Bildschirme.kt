/*
 * Builds the app's three Compose screens: login, the list of appointments, and the maintenance
 * flow for one device. termineAus turns the appointment array of an assignment package into
 * TerminZeile rows, which EinsaetzeBildschirm lists. The screens keep only local UI state such as
 * field text and the selected tab. Every action goes out through a callback, and the caller
 * reports results back through parameters such as meldung, beschaeftigt and stand.
 * WartungBildschirm shows only the steps whose rules pass, and its final tab is AbschlussTeil,
 * which reloads the job states and reruns the completeness check whenever stand changes.
 */
package de.ralvivik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.ralvivik.kern.ServerZiel
import de.ralvivik.kern.pakete.Oberflaeche
import de.ralvivik.kern.regeln.Sichtbarkeit
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Anmeldung: Server wählen, E-Mail/Passwort, bei Bedarf MFA-Code. */
@Composable
fun AnmeldungBildschirm(
    texte: Texte,
    serverUrl: String?,
    mfa: Boolean,
    meldung: String?,
    beschaeftigt: Boolean,
    anmelden: (server: String, email: String, passwort: String, code: String?) -> Unit,
) {
    // serverUrl is read only by this initializer, so if the caller passes a different value later
    // the field does not follow it. The fallback is the first preset, and VORGABEN must not be
    // empty or first() throws.
    var server by rememberSaveable { mutableStateOf(serverUrl ?: ServerZiel.VORGABEN.first().basisUrl) }
    var email by rememberSaveable { mutableStateOf("") }
    // Unlike server and email, the password and code use plain remember, so they are cleared when
    // the activity is recreated while the other two survive.
    var pass by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Ralvivik", style = MaterialTheme.typography.headlineMedium)
        Text(texte("anmelden.titel"), style = MaterialTheme.typography.titleMedium)
        ServerZiel.VORGABEN.forEach { ziel ->
            Row(
                Modifier.fillMaxWidth().clickable { server = ziel.basisUrl },
                verticalAlignment = Alignment.Top,
            ) {
                // A preset gets the filled dot only when the field text equals its basisUrl
                // exactly. Typing a preset's URL by hand marks that preset too, and any other URL
                // leaves all presets unmarked.
                Text((if (server == ziel.basisUrl) "● " else "○ ") + ziel.name)
            }
        }
        // Trimming on every change means leading and trailing spaces never reach the state or the
        // anmelden call.
        OutlinedTextField(
            value = server,
            onValueChange = { server = it.trim() },
            label = { Text("Server-Adresse") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            label = { Text(texte("anmelden.email")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = pass,
            onValueChange = { pass = it },
            label = { Text(texte("anmelden.passwort")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The code field is only shown when MFA is required, but its text stays in state while the
        // field is hidden.
        if (mfa) {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.trim() },
                label = { Text(texte("anmelden.code")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // A non-null message from the caller, such as a failed login, appears in the error color
        // just above the button.
        meldung?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Example with mfa true: code "12345" keeps the button disabled and "123456" enables it.
        // The length check counts characters, so any six characters pass. The server field is not
        // part of this condition.
        val knopfAktiv = !beschaeftigt && email.isNotBlank() && pass.isNotBlank() && (!mfa || code.length >= 6)
        // The code is passed only when MFA is required, otherwise null, so a stale code left from
        // an earlier prompt is not sent.
        Button(
            onClick = { anmelden(server, email, pass, code.takeIf { mfa }) },
            enabled = knopfAktiv,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(texte("anmelden.knopf")) }
    }
}

/** Liest die Termine aus dem Einsatzpaket; fehlende Felder werden zu leeren Texten. */
fun termineAus(einsatzpaket: JsonObject?): List<TerminZeile> {
    // A null package, a missing "termine" key or a value that is not an array all give an empty
    // list.
    val termine = einsatzpaket?.get("termine") as? JsonArray ?: return emptyList()
    return termine.map { element ->
        val termin = element.jsonObject
        // element.jsonObject throws if an entry is not an object, so one such entry fails the
        // whole parse. Missing or non-primitive fields only become empty strings.
        val id = termin.text("id").orEmpty()
        // zeitraum swaps the T separator for a space and keeps 16 characters, which for an
        // ISO-8601 timestamp is the date plus hours and minutes. A shorter value is kept whole.
        TerminZeile(
            id = id,
            zeitraum = termin.text("startAt")?.replace('T', ' ')?.take(16).orEmpty(),
            typ = termin.text("type").orEmpty(),
            kunde = (termin["customer"] as? JsonObject)?.text("name").orEmpty(),
            geraete = (termin["devices"] as? JsonArray)
                ?.mapNotNull { eintrag ->
                    val geraet = (eintrag as? JsonObject)?.get("device") as? JsonObject ?: return@mapNotNull null
                    // Device entries without a device object or without an id are skipped, so
                    // every GeraetZeile has a real id.
                    val geraetId = geraet.text("id") ?: return@mapNotNull null
                    // Missing parts are dropped before joining, so a name "Pump" with serial "A1"
                    // gives "Pump · A1", a serial alone gives "A1", and neither gives "".
                    val beschreibung = listOfNotNull(
                        (geraet["article"] as? JsonObject)?.text("name"),
                        geraet.text("serialNumber"),
                    ).joinToString(" · ")
                    GeraetZeile(geraetId, beschreibung)
                }.orEmpty(),
        )
    }
}

/**
 * Returns the primitive's content as text, with numbers in their string form. A missing key, JSON
 * null, an object or an array gives null.
 */
private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Shows the sync state and the appointment cards. Each card has one button per device, and that
 * button passes both the appointment and the device to oeffnen.
 */
@Composable
fun EinsaetzeBildschirm(
    texte: Texte,
    termine: List<TerminZeile>,
    syncText: String,
    offlineHinweis: String?,
    beschaeftigt: Boolean,
    abgleichen: () -> Unit,
    oeffnen: (termin: TerminZeile, geraet: GeraetZeile) -> Unit,
    abmelden: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(texte("einsaetze.titel"), style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = abmelden) { Text("Abmelden") }
        }
        Text(syncText, style = MaterialTheme.typography.bodySmall)
        offlineHinweis?.let { Text(it, color = MaterialTheme.colorScheme.tertiary) }
        // While the caller reports busy, the button is disabled and shows an ellipsis, so a second
        // sync cannot be started from here.
        Button(onClick = abgleichen, enabled = !beschaeftigt) {
            Text(if (beschaeftigt) "…" else "Abgleichen")
        }
        // The empty-state text is drawn above the LazyColumn, which then has no items.
        if (termine.isEmpty()) Text(texte("einsaetze.leer"))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying items by id keeps each card's identity when the list is replaced after a
            // sync.
            items(termine, key = { it.id }) { termin ->
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(termin.typ, style = MaterialTheme.typography.titleSmall)
                        Text(termin.zeitraum)
                        Text(termin.kunde, style = MaterialTheme.typography.bodyMedium)
                        // Ein Knopf pro Gerät öffnet dessen Wartung.
                        termin.geraete.forEach { geraet ->
                            TextButton(onClick = { oeffnen(termin, geraet) }) {
                                Text("Wartung: ${geraet.beschreibung}")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wartungsablauf: Reiterleiste über die sichtbaren Schritte, Hauptschritte zuerst,
 * der Reiter „Übertragung" steht immer am Ende und zeigt den Abschluss.
 */
@Composable
fun WartungBildschirm(
    paket: Oberflaeche,
    sprache: String,
    texte: Texte,
    wk: WartungKontext,
    sichtKontext: Map<String, Any>,
    stand: Int,
    entwurf: (schrittId: String) -> JsonObject,
    aendere: (schrittId: String, feld: String, wert: String?) -> Unit,
    gespeichert: (schrittId: String) -> Unit,
    abschliessen: () -> Unit,
    erneutSenden: () -> Unit,
    zurueck: () -> Unit,
) {
    // Wenn-Regeln filtern, Hauptschritte stabil nach vorne sortieren.
    val gruppen = paket.wartung.schritte
        .filter { Sichtbarkeit.sichtbar(it.wenn, sichtKontext) }
        .sortedBy { if (it.haupt) 0 else 1 }
    // reiter holds indexes 0 to gruppen.size − 1 for steps and gruppen.size for the transfer tab.
    // It survives recreation as a plain index, not as a step id.
    var reiter by rememberSaveable { mutableStateOf(0) }
    // The transfer tab sits one past the last visible step, so its index changes whenever the
    // number of visible steps changes.
    val uebertragungsReiter = gruppen.size

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = zurueck) { Text("‹") }
            Column(Modifier.padding(top = 4.dp)) {
                Text(wk.vorgang.kunde, style = MaterialTheme.typography.titleMedium)
                Text(wk.vorgang.geraetName, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Clamping protects the tab row when steps become hidden. For example, with reiter 5 and
        // only 3 visible steps, tab 3 (transfer) is highlighted and getOrNull(5) below also yields
        // the transfer content, so the two agree.
        PrimaryScrollableTabRow(selectedTabIndex = reiter.coerceIn(0, uebertragungsReiter)) {
            gruppen.forEachIndexed { index, schritt ->
                Tab(
                    selected = reiter == index,
                    onClick = { reiter = index },
                    text = { Text(schritt.titel.fuer(sprache)) },
                )
            }
            Tab(
                selected = reiter == uebertragungsReiter,
                onClick = { reiter = uebertragungsReiter },
                text = { Text("Übertragung") },
            )
        }
        Column(
            Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        ) {
            // Any index at or beyond the number of visible steps has no step and falls through to
            // the closing view.
            val schritt = gruppen.getOrNull(reiter)
            if (schritt == null) {
                AbschlussTeil(texte, wk, stand, abschliessen, erneutSenden)
            } else {
                // The draft values are fetched on every recomposition, so edits reported through
                // aendere show up once the caller's state changes.
                val werte = entwurf(schritt.id)
                // Field edits are tagged with the current step's id here, while gespeichert is
                // passed through unchanged and receives its step id from Bausteine.
                Bausteine(
                    schritt.bausteine,
                    sichtKontext,
                    sprache,
                    texte,
                    wk,
                    werte,
                    { feld, text -> aendere(schritt.id, feld, text) },
                    gespeichert,
                )
                // Next only raises the index. On the last visible step it moves to the transfer
                // tab, where this button is not shown.
                Button(
                    onClick = { reiter++ },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(texte("wartung.weiter")) }
            }
        }
    }
}

/**
 * Lists each queued job with its status, offers a retry when any job failed, and shows the
 * mandatory-item check. The finish action is available only until the job is closed.
 */
@Composable
private fun AbschlussTeil(
    texte: Texte,
    kontext: WartungKontext,
    stand: Int,
    abschliessen: () -> Unit,
    erneutSenden: () -> Unit,
) {
    // Stand der Aufträge; Vollständigkeit wird bei jeder Standänderung neu geprüft.
    val auftraege = remember(stand) { kontext.auftraege() }
    // This relaunches whenever stand changes. The previous result stays on screen until the new
    // check returns. A failing check yields null, which hides the whole Pflichtpunkte block; a
    // cancelled check is passed on, so it never overwrites the result of the one that replaced it.
    val pruefstand by produceState<WartungKontext.Pruefstand?>(null, stand) {
        value = runCatching { kontext.pruefeVollstaendigkeit() }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Übertragung", style = MaterialTheme.typography.titleMedium)
        // The label is the last path segment, for example ".../service-events" becomes "Vorgang
        // anlegen" and ".../media" becomes "Foto". A path ending in '/' gives "Vorgang", and other
        // segments are shown as they are.
        auftraege.forEach { auftragsStand ->
            val bezeichnung = auftragsStand.pfadVorlage.substringAfterLast('/')
                .ifEmpty { "Vorgang" }
                .let { if (it == "service-events") "Vorgang anlegen" else if (it == "media") "Foto" else it }
            // Any status other than the two named ones counts as waiting, and a stored last error
            // is added in parentheses.
            val status = when (auftragsStand.status) {
                "uebertragen" -> "✓ übertragen"
                "fehlgeschlagen" -> "✗ ${auftragsStand.letzterFehler ?: texte("sync.fehlgeschlagen")}"
                else -> "… ${texte("sync.wartet")}${auftragsStand.letzterFehler?.let { " ($it)" } ?: ""}"
            }
            Text("$bezeichnung: $status", style = MaterialTheme.typography.bodySmall)
        }
        // The retry button appears only when at least one job has the status "fehlgeschlagen".
        if (auftraege.any { it.status == "fehlgeschlagen" }) {
            OutlinedButton(onClick = erneutSenden, Modifier.fillMaxWidth()) {
                Text(texte("sync.erneut"))
            }
        }
        // Pflichtpunkte und Regelstand vor dem Abschluss zeigen.
        pruefstand?.let { ergebnis ->
            Text(
                "Pflichtpunkte",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            // An empty list of open items gives the single confirmation line, and otherwise each
            // open item is listed in the error color.
            if (ergebnis.offen.isEmpty()) {
                Text("✓ Alle Pflichtpunkte erfasst", style = MaterialTheme.typography.bodyMedium)
            } else {
                ergebnis.offen.forEach { punkt ->
                    Text("• $punkt", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // A provisional result gets an extra note saying the device has no measurement profile
            // in the assignment package.
            val zusatz = if (ergebnis.vorlaeufig) " – vorläufig, Gerät ohne Messprofil im Einsatzpaket" else ""
            // Only the first seven characters of the rule version are shown. If regeln or
            // regelVersion is null, the interpolation prints the text "null".
            Text(
                "${texte("offline.bewertet")} (Regelstand ${kontext.regeln?.regelVersion?.take(7)})$zusatz",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Ergebnis und Protokollnummer vergibt Ralvivik nach der Übertragung.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The button stays until the caller's vorgang has abgeschlossenAm set. Tapping it does not
        // hide it by itself, because this view only reads that field.
        if (kontext.vorgang.abgeschlossenAm == null) {
            Button(onClick = abschliessen, modifier = Modifier.fillMaxWidth()) {
                Text(texte("wartung.abschliessen"))
            }
        } else {
            Text("Abschluss ist eingereiht.", style = MaterialTheme.typography.titleSmall)
        }
    }
}

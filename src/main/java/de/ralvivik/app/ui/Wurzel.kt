/*
 * Root Compose screen that shows one of four views (login, locked, assignment list, maintenance),
 * held in a remembered Ansicht state and switched by login, unlock, session messages and user
 * actions. An integer counter serves as a reload trigger: many remember blocks are keyed on it, so
 * incrementing it rereads packages, drafts and outbox state from the database. The interface and
 * rule packages are loaded only through a Signaturpruefer built from the stored key, and stay null
 * without one. Server sync goes through abgleichen, which launches on the composition scope,
 * toggles a busy flag, reports errors as a message and bumps the counter when finished.
 */
package de.ralvivik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import de.ralvivik.app.RalvivikApp
import de.ralvivik.app.sicherheit.AppSperre
import de.ralvivik.kern.ServerZiel
import de.ralvivik.kern.pakete.ladeOberflaeche
import de.ralvivik.kern.pakete.ladeOfflineNachweis
import de.ralvivik.kern.pakete.ralvivikJson
import de.ralvivik.kern.regeln.Regeln
import de.ralvivik.kern.regeln.ladeRegelpaket
import de.ralvivik.kern.signatur.Signaturpruefer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.text.DateFormat
import java.util.Date

/**
 * Wurzel-Komposition: leitet den Bildschirm aus dem Zustand ab (Anmeldung
 * → Einsätze → Wartung). Die serverdefinierte Oberfläche kommt aus dem
 * lokalen Paket und wird zuerst gegen die Signatur geprüft.
 */
@Composable
fun Wurzel(activity: FragmentActivity, app: RalvivikApp) {
    val zustand = app.zustand
    val datenbank = app.datenbank
    val scope = rememberCoroutineScope()
    val sitzungsmeldung by app.sitzungsmeldung.collectAsState()
    // The state object is kept separately from the delegated var because anmelden receives
    // standZustand and increments the same counter from outside this function.
    val standZustand = remember { mutableIntStateOf(0) }
    var stand by standZustand // lokaler Zähler für Neuladen

    // A stored login starts in Gesperrt, so device unlock and the offline proof check run before
    // any data shows. The block is remembered once, so a later change of zustand.angemeldet does
    // not reset the view.
    val ansichtZustand = remember {
        val anfang = if (zustand.angemeldet) Ansicht.Gesperrt else Ansicht.Anmeldung
        mutableStateOf<Ansicht>(anfang)
    }
    var ansicht by ansichtZustand
    // Like beschaeftigtZustand and mfaZustand, meldung is kept as a state object because anmelden
    // takes these objects and writes them directly.
    val meldungZustand = remember { mutableStateOf<String?>(null) }
    var meldung by meldungZustand
    // laufend only tracks the login coroutine. beschaeftigt tracks sync runs.
    var laufend by remember { mutableStateOf(false) }
    val beschaeftigtZustand = remember { mutableStateOf(false) }
    var beschaeftigt by beschaeftigtZustand
    val mfaZustand = remember { mutableStateOf(false) }

    // Prüfer aus dem gespeicherten Signaturschlüssel.
    val pruefer = remember(stand, zustand.signaturSchluessel) {
        // A missing key gives null, and so does any exception from constructing the checker.
        // Rebuilt when the counter or the key changes, so a key stored during login is picked up
        // on the next bump.
        zustand.signaturSchluessel?.let { runCatching { Signaturpruefer(it) }.getOrNull() }
    }
    // A failed signature check yields null instead of an exception. Texte and RalvivikThema then
    // run without an interface package.
    val oberflaeche = remember(stand, pruefer) {
        // Rereads the stored raw package on each counter or checker change. The result is null
        // when the package is missing, there is no checker, or ladeOberflaeche throws.
        val paket = datenbank.lesePaket("oberflaeche")?.json
        if (paket != null && pruefer != null) {
            runCatching { ladeOberflaeche(paket, pruefer) }.getOrNull()
        } else {
            null
        }
    }
    // Rebuilt on every recomposition from the current, possibly null, interface package and the
    // language.
    val texte = Texte(oberflaeche, zustand.sprache)

    // Meldungen der Sitzung: bei Sperre des Geräts oder abgelaufenem
    // Offline-Nachweis zurück zur Anmeldung.
    LaunchedEffect(sitzungsmeldung) {
        // The effect reruns whenever the app publishes a new value. Values other than "gesperrt"
        // and "anmelden", including null, leave the view unchanged. Both handled cases acknowledge
        // the message through app.meldungGelesen.
        when (sitzungsmeldung) {
            "gesperrt" -> {
                meldung = texte("geraet.gesperrt")
                ansicht = Ansicht.Anmeldung
                app.meldungGelesen()
            }

            "anmelden" -> {
                meldung = texte("offline.abgelaufen")
                ansicht = Ansicht.Anmeldung
                app.meldungGelesen()
            }
        }
    }

    RalvivikThema(oberflaeche) {
        Surface(Modifier.fillMaxSize()) {
            // Binding the value to a lets the Wartung branch read a.vorgangId through a smart
            // cast.
            when (val a = ansicht) {
                Ansicht.Anmeldung -> AnmeldungBildschirm(
                    texte = texte,
                    serverUrl = zustand.serverUrl,
                    beschaeftigt = laufend,
                    meldung = meldung,
                    mfa = mfaZustand.value,
                ) { server, email, passwort, zusatz ->
                    // Ohne Displaysperre am Gerät keine Anmeldung.
                    if (!AppSperre.geraetGesichert(activity)) {
                        // Fixed German text, not taken from texte.
                        meldung = "Bitte zuerst eine Displaysperre (PIN, Muster oder Fingerabdruck) am Gerät einrichten."
                        return@AnmeldungBildschirm
                    }
                    runCatching { ServerZiel("Server", server.trimEnd('/')) }
                        .onSuccess { ziel ->
                            scope.launch {
                                laufend = true
                                try {
                                    anmelden(
                                        app, ziel, email, passwort, zusatz, zustand, activity, beschaeftigtZustand,
                                        mfaZustand, meldungZustand, ansichtZustand, scope, texte, standZustand,
                                    )
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so that the scope ending is not
                                    // turned into an error message. The finally block still clears
                                    // laufend.
                                    throw e
                                } catch (e: Exception) {
                                    meldung = e.message
                                } finally {
                                    laufend = false
                                }
                            }
                        }
                        .onFailure { meldung = it.message }
                }

                Ansicht.Gesperrt -> {
                    // Shared by the automatic prompt and the button, so the user can retry after
                    // cancelling. Unlock only leads to the list if a checker exists, an offline
                    // proof is stored, and the proof loads and reports gueltig(); any exception
                    // counts as invalid and sends the user to login. A valid unlock starts a sync
                    // at once.
                    val entsperren: () -> Unit = {
                        AppSperre.entsperren(
                            activity = activity,
                            titel = "Ralvivik entsperren",
                            aufErfolg = {
                                val nachweis = zustand.offlineNachweis
                                val gueltig = pruefer != null && nachweis != null &&
                                    runCatching { ladeOfflineNachweis(nachweis, pruefer).gueltig() }
                                        .getOrElse { false }
                                if (gueltig) {
                                    ansicht = Ansicht.Einsaetze
                                    abgleichen(scope, app, texte, { beschaeftigt = it }, { meldung = it }, { stand++ })
                                } else {
                                    meldung = texte("offline.abgelaufen")
                                    ansicht = Ansicht.Anmeldung
                                }
                            },
                            aufAbbruch = { meldung = it },
                        )
                    }
                    // Keyed on Unit, so the prompt fires once each time this branch enters
                    // composition, not on every recomposition.
                    LaunchedEffect(Unit) { entsperren() }
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Ralvivik", style = MaterialTheme.typography.headlineMedium)
                        meldung?.let { Text(it) }
                        Button(onClick = entsperren) { Text("Entsperren") }
                    }
                }

                Ansicht.Einsaetze -> {
                    // Null when the package is missing or its JSON is not an object, for example a
                    // top-level array.
                    val einsatzpaket = remember(stand) {
                        datenbank.lesePaket("einsatzpaket")?.json
                            ?.let { ralvivikJson.parseToJsonElement(it) as? JsonObject }
                    }
                    val outboxText = remember(stand) {
                        // Maps each outbox status to a count. An empty map shows the
                        // "sync.aktuell" text. Otherwise entries are joined with ", ", e.g. {A=2,
                        // B=1} becomes "A: 2, B: 1".
                        datenbank.outboxStand()
                    }.let { jeStatus ->
                        if (jeStatus.isEmpty()) texte("sync.aktuell")
                        else jeStatus.entries.joinToString { "${it.key}: ${it.value}" }
                    }
                    // Status line: outbox text, then the time the assignment package was loaded in
                    // the device's locale format, then the first seven characters of the interface
                    // package version, e.g. " · Oberfläche abcdefg". This block is not remembered
                    // and reads the package on each recomposition.
                    val statusZeile = buildString {
                        append(outboxText)
                        datenbank.lesePaket("einsatzpaket")?.let {
                            append(" · Stand ")
                            append(DateFormat.getDateTimeInstance().format(Date(it.geladenAm)))
                        }
                        if (oberflaeche != null) {
                            append(" · Oberfläche ")
                            append(oberflaeche.paketVersion.take(7))
                        }
                    }
                    EinsaetzeBildschirm(
                        texte = texte,
                        termine = termineAus(einsatzpaket),
                        syncText = statusZeile,
                        offlineHinweis = meldung,
                        beschaeftigt = beschaeftigt,
                        abgleichen = {
                            abgleichen(scope, app, texte, { beschaeftigt = it }, { meldung = it }, { stand++ })
                        },
                        oeffnen = { termin, geraet ->
                            if (oberflaeche == null) {
                                // Opening a maintenance view needs the interface package, because
                                // the Wartung branch falls back to the list without it.
                                meldung = "Oberfläche noch nicht geladen – bitte abgleichen"
                            } else {
                                // Resumes the open Vorgang for the same appointment and device if
                                // one exists, otherwise starts one. Only appointment type "REPAIR"
                                // maps to REPAIR; every other type becomes MAINTENANCE_CHECK.
                                val vorgang = datenbank.offenerVorgang(termin.id, geraet.id)
                                    ?: datenbank.beginneVorgang(
                                        terminId = termin.id,
                                        deviceId = geraet.id,
                                        geraetName = geraet.beschreibung,
                                        kunde = termin.kunde,
                                        eventType = if (termin.typ == "REPAIR") "REPAIR" else "MAINTENANCE_CHECK",
                                        eventDateIso = WartungKontext.jetztIso(),
                                    )
                                ansicht = Ansicht.Wartung(vorgang.localId)
                                // Bumping the counter makes the list reread packages and outbox
                                // state after a Vorgang may have been created.
                                stand++
                            }
                        },
                        abmelden = {
                            scope.launch {
                                // Without a connection the server call throws after the local
                                // data is wiped, so the login view shows then too.
                                try { app.abmelden() } catch (_: IOException) {}
                                // Reached after a successful logout or an IOException. Any other
                                // exception from abmelden skips this line, and the view stays.
                                ansicht = Ansicht.Anmeldung
                            }
                        },
                    )
                }

                is Ansicht.Wartung -> {
                    // Reloaded when the counter or the target id changes.
                    val vorgang = remember(stand, a.vorgangId) { datenbank.vorgang(a.vorgangId) }
                    if (vorgang == null || oberflaeche == null) {
                        // Switching from an effect rather than during composition avoids changing
                        // state while this branch is being composed. The list view is shown when
                        // the Vorgang is gone or the interface package is not loaded.
                        LaunchedEffect(Unit) { ansicht = Ansicht.Einsaetze }
                    } else {
                        val einsatzpaket = remember(stand) {
                            datenbank.lesePaket("einsatzpaket")?.json
                                ?.let { ralvivikJson.parseToJsonElement(it) as? JsonObject }
                        }
                        // Read separately from the rules, so the version is passed on even if the
                        // rule package fails to load.
                        val regelVersion = remember(stand) { datenbank.lesePaket("regelpaket")?.version }
                        val regeln = remember(stand, pruefer) {
                            // Null when there is no rule package, no checker, or ladeRegelpaket or
                            // the Regeln constructor throws.
                            datenbank.lesePaket("regelpaket")?.json?.let { json ->
                                pruefer?.let { kontrolle ->
                                    runCatching { Regeln(ladeRegelpaket(json, kontrolle), app.jsMotor) }.getOrNull()
                                }
                            }
                        }
                        val kontext = WartungKontext(
                            vorgang = vorgang,
                            einsatz = einsatzpaket,
                            db = datenbank,
                            paketVersion = oberflaeche.paketVersion,
                            regelVersion = regelVersion,
                            regeln = regeln,
                            fotos = app.fotos,
                        )
                        // Returns the stored draft for a step key, or an empty object if none is
                        // stored or it is not a JSON object.
                        val ladeSchritt: (String) -> JsonObject = { schluessel ->
                            datenbank.leseEntwurf(vorgang.localId, schluessel)
                                ?.let { ralvivikJson.parseToJsonElement(it) as? JsonObject }
                                ?: JsonObject(emptyMap())
                        }
                        // aendere rewrites the whole step draft: a null value removes the field,
                        // any other value sets it as a JSON primitive. For example, {"a":"1"} with
                        // ("b","2") becomes {"a":"1","b":"2"}, and with ("a",null) becomes {}. It
                        // then saves and bumps the counter so the screen rereads. abschliessen
                        // queues the PATCH completion with a capture time before marking the
                        // Vorgang done locally, then syncs. gespeichert and erneutSenden also end
                        // in a sync.
                        WartungBildschirm(
                            paket = oberflaeche,
                            sprache = zustand.sprache,
                            texte = texte,
                            wk = kontext,
                            sichtKontext = mapOf("ereignis.typ" to vorgang.eventType),
                            stand = stand,
                            entwurf = ladeSchritt,
                            aendere = { schluessel, feldId, wert ->
                                // Entwurf lesen, Feld setzen oder entfernen und sofort speichern.
                                val aktuell = ladeSchritt(schluessel)
                                val neu = if (wert == null) aktuell - feldId
                                else aktuell + (feldId to JsonPrimitive(wert))
                                datenbank.speichereEntwurf(vorgang.localId, schluessel, JsonObject(neu).toString())
                                stand++
                            },
                            gespeichert = { was ->
                                meldung = "$was gespeichert"
                                abgleichen(
                                    scope, app, texte, { beschaeftigt = it }, { meldung = it }, { stand++ },
                                )
                            },
                            abschliessen = {
                                kontext.reiheEin(
                                    "PATCH", "/api/service-events/{ereignisId}/complete",
                                    json("erfasstAm" to WartungKontext.jetztIso())
                                )
                                datenbank.markiereAbgeschlossen(vorgang.localId)
                                abgleichen(
                                    scope, app, texte, { beschaeftigt = it }, { meldung = it }, { stand++ },
                                )
                            },
                            erneutSenden = {
                                kontext.erneutVersuchen()
                                abgleichen(
                                    scope, app, texte, { beschaeftigt = it }, { meldung = it }, { stand++ },
                                )
                            },
                            zurueck = { ansicht = Ansicht.Einsaetze },
                        )
                    }
                }
            }
        }
    }
}

/** Wie [abgleichen] mit Lambdas, für die Zustände, die die Aufrufer halten. */
internal fun abgleichen(
    scope: kotlinx.coroutines.CoroutineScope,
    app: RalvivikApp,
    texte: Texte,
    beschaeftigt: MutableState<Boolean>,
    meldung: MutableState<String?>,
    stand: MutableIntState,
) = abgleichen(scope, app, texte, { beschaeftigt.value = it }, { meldung.value = it }, { stand.intValue++ })

/** Gleicht mit dem Server ab; bei Netzfehlern erscheint der Offline-Hinweis. */
private fun abgleichen(
    scope: kotlinx.coroutines.CoroutineScope,
    app: RalvivikApp,
    texte: Texte,
    beschaeftigt: (Boolean) -> Unit,
    meldung: (String?) -> Unit,
    aktualisiert: () -> Unit,
) {
    scope.launch {
        // The busy flag is set inside the coroutine, so it turns on only when the launch actually
        // runs.
        beschaeftigt(true)
        try {
            // If abgleich() returns null, nothing is fetched and the message is still cleared as
            // on success.
            app.abgleich()?.holeAlles()
            meldung(null)
        } catch (e: IOException) {
            // Network failures show the localized offline hint. Other exceptions show their raw
            // message, which may be null and then clears the message.
            meldung(texte("offline.hinweis"))
        } catch (e: CancellationException) {
            // Rethrown so that scope cancellation ends the coroutine instead of being reported as
            // an error.
            throw e
        } catch (e: Exception) {
            meldung(e.message)
        } finally {
            beschaeftigt(false)
            // Runs after every outcome, including failure, so callers' remember blocks keyed on
            // the counter reread the database after each sync attempt.
            aktualisiert()
        }
    }
}

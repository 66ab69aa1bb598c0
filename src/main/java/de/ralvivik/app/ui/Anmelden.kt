/*
 * Runs the sign-in flow against the chosen server and turns each result into UI state. The busy
 * flag brackets the whole call. A request for a second factor raises the mfa flag, and a refusal
 * shows the server's message. On success, the offline proof is checked before the key, proof, name
 * and locale are stored. Background sync is then scheduled, the Einsaetze view is shown, and
 * abgleichen starts with the same state holders.
 */
package de.ralvivik.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import de.ralvivik.app.RalvivikApp
import de.ralvivik.app.daten.AppZustand
import de.ralvivik.app.sync.AbgleichWorker
import de.ralvivik.kern.ServerZiel
import de.ralvivik.kern.api.Anmeldeergebnis
import de.ralvivik.kern.pakete.ladeOfflineNachweis
import de.ralvivik.kern.signatur.Signaturpruefer
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun anmelden(
    app: RalvivikApp,
    ziel: ServerZiel,
    email: String,
    passwort: String,
    code: String?,
    zustand: AppZustand,
    activity: FragmentActivity,
    beschaeftigt: MutableState<Boolean>,
    mfa: MutableState<Boolean>,
    meldung: MutableState<String?>,
    ansicht: MutableState<Ansicht>,
    scope: CoroutineScope,
    texte: Texte,
    stand: MutableIntState,
) {
    beschaeftigt.value = true
    try {
        app.serverWechseln(ziel.basisUrl)
        val api = app.api()!!
        when (val erg = api.anmelden(email, passwort, app.geraetAngaben, code)) {
            Anmeldeergebnis.MfaErforderlich -> {
                mfa.value = true
                meldung.value = null
            }
            is Anmeldeergebnis.Abgelehnt -> meldung.value = erg.meldung
            is Anmeldeergebnis.Erfolg -> {
                val sitzung = erg.sitzung
                // A missing key throws here and is caught by the generic handler. The user then
                // sees "Server lieferte keinen Signaturschlüssel" and nothing is stored.
                val schluessel = requireNotNull(sitzung.signaturSchluessel) {
                    "Server lieferte keinen Signaturschlüssel"
                }
                // Its result is discarded. Because it runs before any zustand write, a proof that
                // throws leaves the stored state untouched.
                ladeOfflineNachweis(
                    sitzung.offlineNachweis.dokument,
                    Signaturpruefer(schluessel),
                )
                zustand.signaturSchluessel = schluessel
                zustand.offlineNachweis = sitzung.offlineNachweis.dokument
                zustand.nutzerName = sitzung.nutzer.displayName ?: sitzung.nutzer.email
                sitzung.nutzer.locale?.let { zustand.sprache = it }
                mfa.value = false
                meldung.value = null
                AbgleichWorker.planen(activity)
                ansicht.value = Ansicht.Einsaetze
                abgleichen(scope, app, texte, beschaeftigt, meldung, stand)
            }
        }
    } catch (e: IOException) {
        meldung.value = "Keine Verbindung zum Server"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        meldung.value = e.message
    } finally {
        // Runs on every exit, including cancellation, so the busy flag never stays set.
        beschaeftigt.value = false
    }
}

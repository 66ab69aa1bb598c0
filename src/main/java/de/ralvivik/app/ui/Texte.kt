/*
 * Callers use an instance like a function, for example texte("anmelden.titel"), and always get a
 * string back. A missing package, a missing frame entry or a text without the chosen language each
 * fall through to the built-in table.
 */
package de.ralvivik.app.ui

import de.ralvivik.kern.pakete.Oberflaeche
import de.ralvivik.kern.pakete.Text

/**
 * Texte der App. Zuerst gilt der Rahmen-Text aus dem Paket ([Oberflaeche.rahmen])
 * in der gewählten Sprache, sonst der eingebaute deutsche Text ([EINGEBAUT]),
 * zuletzt der Schlüssel selbst.
 */
class Texte(private val paket: Oberflaeche?, private val sprache: String) {
    /**
     * A key found nowhere, such as "x.y", comes back unchanged as "x.y".
     */
    operator fun invoke(schluessel: String): String {
        val text: Text? = paket?.rahmen?.get(schluessel)
        // Returns early only when fuer gives a non-null string; a null here continues to the
        // built-in table.
        text?.fuer(sprache)?.let { return it }
        return EINGEBAUT[schluessel] ?: schluessel
    }

    private companion object {
        /**
         * German fallback texts shared by every instance; a key listed here shows even without any
         * package entry.
         */
        val EINGEBAUT = mapOf(
            "anmelden.titel" to "Anmelden",
            "anmelden.email" to "E-Mail",
            "anmelden.passwort" to "Passwort",
            "anmelden.code" to "Code aus der Authenticator-App",
            "anmelden.knopf" to "Anmelden",
            "einsaetze.titel" to "Meine Einsätze",
            "einsaetze.leer" to "Keine Einsätze in den nächsten Tagen.",
            "sync.aktuell" to "Alles übertragen",
            "sync.wartet" to "Wartet auf Übertragung",
            "sync.fehlgeschlagen" to "Übertragung fehlgeschlagen",
            "offline.hinweis" to "Offline – Eingaben werden gespeichert und später übertragen.",
            "offline.abgelaufen" to "Bitte mit Netz neu anmelden – die Offline-Berechtigung ist abgelaufen.",
            "app.aktualisieren" to "Diese Ansicht braucht eine neuere App-Version.",
            "geraet.gesperrt" to "Dieses Gerät wurde gesperrt.",
        )
    }
}

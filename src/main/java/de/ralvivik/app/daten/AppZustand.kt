/*
 * Keeps plain settings in a private SharedPreferences file and the session secrets in
 * Schluesselbund. It also serves as the TokenSpeicher through which the API client reads and
 * writes its tokens.
 */
package de.ralvivik.app.daten

import android.content.Context
import android.content.SharedPreferences
import de.ralvivik.app.sicherheit.Schluesselbund
import de.ralvivik.kern.api.TokenSpeicher
import java.util.UUID

/**
 * Tokens und Offline-Nachweis liegen im Schlüsselbund; übrige Zustände als Klartext
 * in den Einstellungen.
 */
class AppZustand(context: Context, private val schluesselbund: Schluesselbund) : TokenSpeicher {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("ralvivik_zustand", Context.MODE_PRIVATE)

    /** Gerätekennung; wird beim ersten Zugriff erzeugt und gespeichert. */
    val installationsId: String
        get() = prefs.getString("installationsId", null) ?: UUID.randomUUID().toString().also {
            // The id is stored so later reads return it instead of a new random one.
            prefs.edit().putString("installationsId", it).apply()
        }

    /**
     * Setting null removes the key, because SharedPreferences treats putString with null as
     * remove.
     */
    var serverUrl: String?
        get() = prefs.getString("serverUrl", null)
        set(v) = prefs.edit().putString("serverUrl", v).apply()

    var signaturSchluessel: String?
        get() = prefs.getString("signaturSchluessel", null)
        set(v) = prefs.edit().putString("signaturSchluessel", v).apply()

    var sprache: String
        get() = prefs.getString("sprache", null) ?: "de"
        set(v) = prefs.edit().putString("sprache", v).apply()

    var nutzerName: String?
        get() = prefs.getString("nutzerName", null)
        set(v) = prefs.edit().putString("nutzerName", v).apply()

    // Liegt im Schlüsselbund, nicht im Klartext.
    var offlineNachweis: String?
        get() = schluesselbund.lies("offlineNachweis")
        set(v) = schluesselbund.schreibe("offlineNachweis", v)

    override var zugangstoken: String?
        get() = schluesselbund.lies("zugang")
        set(v) = schluesselbund.schreibe("zugang", v)

    override var erneuerungstoken: String?
        get() = schluesselbund.lies("erneuerung")
        set(v) = schluesselbund.schreibe("erneuerung", v)

    /**
     * Counts as logged in with either a refresh token or an offline proof; an access token alone
     * does not count.
     */
    val angemeldet: Boolean
        get() = erneuerungstoken != null || offlineNachweis != null

    /**
     * Clears the secrets and the user name but keeps installation id, server address, signing key
     * and language, so a new login goes to the same server.
     */
    override fun loesche() {
        zugangstoken = null
        erneuerungstoken = null
        offlineNachweis = null
        prefs.edit().remove("nutzerName").apply()
    }
}

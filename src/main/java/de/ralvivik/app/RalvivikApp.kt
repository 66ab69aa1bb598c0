/*
 * Builds the shared state, photo store and database in onCreate from one key store, so none of
 * them exists before onCreate has run. The API client is created on first need from the saved
 * server address and cached until serverWechseln clears it. abgleich builds a sync object on that
 * client only while logged in, and session events from the client surface through sitzungsmeldung.
 */
package de.ralvivik.app

import android.app.Application
import android.os.Build
import androidx.work.Configuration
import de.ralvivik.app.daten.AppZustand
import de.ralvivik.app.daten.Datenbank
import de.ralvivik.app.daten.Fotoablage
import de.ralvivik.app.regeln.QuickJsMotor
import de.ralvivik.app.sicherheit.Schluesselbund
import de.ralvivik.app.sync.Abgleich
import de.ralvivik.kern.api.GeraetAngaben
import de.ralvivik.kern.api.RalvivikApi
import de.ralvivik.kern.api.Sitzungsereignisse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RalvivikApp : Application(), Configuration.Provider {
    lateinit var zustand: AppZustand
        private set
    lateinit var datenbank: Datenbank
        private set
    lateinit var fotos: Fotoablage
        private set
    val jsMotor = QuickJsMotor()

    private var api: RalvivikApi? = null

    private val _sitzungsmeldung = MutableStateFlow<String?>(null)
    /** "anmelden" oder "gesperrt"; null, wenn nichts ansteht. */
    val sitzungsmeldung: StateFlow<String?> = _sitzungsmeldung

    /** WorkManager startet bei Bedarf mit dieser Konfiguration (AbgleichWorker.planen). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val schluessel = Schluesselbund(this)
        zustand = AppZustand(this, schluessel)
        fotos = Fotoablage(this, schluessel)
        datenbank = Datenbank(this, schluessel.datenbankSchluessel(), fotos)
    }

    val geraetAngaben: GeraetAngaben
        get() = GeraetAngaben(
            installationsId = zustand.installationsId,
            name = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            osVersion = "Android ${Build.VERSION.RELEASE}",
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName,
        )

    /**
     * Returns null while no server address is saved; otherwise it returns the cached client, or a
     * new one that keeps its tokens in zustand.
     */
    fun api(): RalvivikApi? {
        val adresse = zustand.serverUrl ?: return null
        return api ?: RalvivikApi(
            basisUrl = adresse,
            speicher = zustand,
            ereignisse = object : Sitzungsereignisse {
                override fun anmeldungNoetig() { _sitzungsmeldung.value = "anmelden" }
                // Empties the database before raising "gesperrt".
                override fun geraetGesperrt() {
                    datenbank.leere()
                    _sitzungsmeldung.value = "gesperrt"
                }
            },
        ).also { api = it }
    }

    fun abgleich(): Abgleich? {
        if (!zustand.angemeldet) return null
        return api()?.let { Abgleich(it, datenbank, zustand) }
    }

    /**
     * The next api() call builds a client for the new address; Abgleich objects already handed out
     * keep the old client.
     */
    fun serverWechseln(url: String) {
        zustand.serverUrl = url
        api = null
    }

    fun meldungGelesen() {
        _sitzungsmeldung.value = null
    }

    /**
     * Even if the server logout throws, finally still clears tokens and database, and the
     * exception then reaches the caller.
     */
    suspend fun abmelden() {
        try { api()?.abmelden() } finally {
            zustand.loesche()
            datenbank.leere()
        }
    }
}

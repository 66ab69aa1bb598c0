package de.ralvivik.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnmeldungTest : AppTestBasis() {

    @Test
    fun startZeigtAnmeldung() {
        starte()
        listOf("Ralvivik", "Anmelden", "E-Mail", "Passwort", "Beispielwerk (Live)", "Beispielwerk Staging (NAS)")
            .forEach { assertTrue(it, sieht(it)) }
    }

    @Test
    fun anmeldungSpeichertSitzungUndZeigtEinsaetze() {
        angemeldet()
        warte("Sonnenstudio Lindenhof")
        val z = app.zustand
        assertNotNull(z.zugangstoken); assertNotNull(z.erneuerungstoken); assertNotNull(z.signaturSchluessel)
        assertNotNull(z.offlineNachweis)
        assertEquals("Anna Berg", z.nutzerName)
        assertEquals(adresse, z.serverUrl)
        listOf("oberflaeche", "einsatzpaket", "regelpaket").forEach { assertNotNull(it, app.datenbank.lesePaket(it)) }
        val arbeit = WorkManager.getInstance(app).getWorkInfosForUniqueWork("abgleich").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, arbeit.state)
    }

    @Test
    fun anmeldeFehlerWerdenGezeigt() {
        starte()
        melde(ANNA, passwort = "falsch")
        warte("E-Mail oder Passwort ist falsch.")
        melde(ANNA, server = "http://localhost:${server.port}")
        warte("Nur HTTPS-Adressen erlaubt")
        melde(ANNA, server = "https://localhost:1")
        warte("Keine Verbindung zum Server")
        displaysperre(false)
        melde(ANNA)
        warte("Bitte zuerst eine Displaysperre")
        assertNull(app.zustand.zugangstoken)
    }

    @Test
    fun zweiterFaktorUndSpracheDesNutzers() {
        starte()
        melde(BEN)
        warte("Code aus der Authenticator-App")
        assertNull(app.zustand.zugangstoken)
        tippe("Code aus der Authenticator-App", "135790")
        tippeAuf("Anmelden", 1)
        warte("Der Code ist falsch.")
        assertNull(app.zustand.zugangstoken)
        tippe("Code aus der Authenticator-App", "246810")
        tippeAuf("Anmelden", 1)
        // Ben's language is en-GB: the interface package's texts follow it.
        warte("My jobs")
        warte("Studio Nord")
        assertEquals("en-GB", app.zustand.sprache)
    }

    @Test
    fun entsperrenFuehrtZuDenEinsaetzen() {
        angemeldet()
        starte()
        entsperre()
        warte("Sonnenstudio Lindenhof")
    }

    @Test
    fun abgelaufenerOfflineNachweisVerlangtNeueAnmeldung() {
        server.offlineSekunden = 0
        try {
            angemeldet()
        } finally {
            server.offlineSekunden = 7 * 24 * 3600
        }
        starte()
        entsperre()
        warte("die Offline-Berechtigung ist abgelaufen")
        assertTrue(sieht("Passwort"))
    }

    @Test
    fun abmeldenLoeschtAllesUndSagtEsDemServer() {
        angemeldet()
        val erneuerung = app.zustand.erneuerungstoken!!
        tippeAuf("Abmelden")
        warte("Passwort")
        assertNull(app.zustand.zugangstoken); assertNull(app.zustand.erneuerungstoken); assertNull(app.zustand.offlineNachweis)
        assertNull(app.datenbank.lesePaket("einsatzpaket"))
        val antwort = OkHttpClient().newCall(
            Request.Builder().url("$adresse/api/mobile/v1/auth/erneuern")
                .post("""{"erneuerungstoken":"$erneuerung"}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute()
        assertEquals(401, antwort.code)
        // Without a connection the local logout still happens and the login screen shows.
        angemeldet()
        app.serverWechseln("https://localhost:1")
        tippeAuf("Abmelden")
        warte("Passwort")
        assertNull(app.zustand.zugangstoken); assertNull(app.zustand.erneuerungstoken)
        assertNull(app.datenbank.lesePaket("einsatzpaket"))
    }

    @Test
    fun abgelaufenesZugangstokenWirdEinmalErneuert() {
        server.zugangSekunden = 1
        try {
            angemeldet()
        } finally {
            server.zugangSekunden = 900
        }
        val alt = app.zustand.zugangstoken
        Thread.sleep(1500)
        tippeAuf("Abgleichen")
        compose.waitUntil(20_000) { app.zustand.zugangstoken != alt }
        abgeglichen()
        assertNotEquals(null, app.zustand.zugangstoken)
        assertTrue(sieht("Abmelden"))
    }

    @Test
    fun gescheiterteErneuerungFuehrtZurAnmeldung() {
        angemeldet()
        app.zustand.zugangstoken = "abgelaufen"
        app.zustand.erneuerungstoken = "abgelaufen"
        tippeAuf("Abgleichen")
        warte("die Offline-Berechtigung ist abgelaufen")
        assertNull(app.zustand.erneuerungstoken)
    }

    @Test
    fun gesperrtesGeraetVerliertSeineDaten() {
        angemeldet()
        server.gesperrt += app.zustand.installationsId
        try {
            tippeAuf("Abgleichen")
            warte("Dieses Gerät wurde gesperrt.")
        } finally {
            server.gesperrt.clear()
        }
        assertTrue(sieht("Passwort"))
        assertNull(app.zustand.zugangstoken)
        assertNull(app.datenbank.lesePaket("oberflaeche"))
    }
}

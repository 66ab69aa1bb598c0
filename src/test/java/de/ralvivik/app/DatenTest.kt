package de.ralvivik.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.activity.compose.setContent
import androidx.exifinterface.media.ExifInterface
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import de.ralvivik.app.sicherheit.Schluesselbund
import de.ralvivik.app.sync.AbgleichWorker
import de.ralvivik.app.ui.RalvivikThema
import de.ralvivik.kern.api.Anmeldeergebnis
import de.ralvivik.kern.pakete.ladeOberflaeche
import de.ralvivik.kern.signatur.Signaturpruefer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatenTest : AppTestBasis() {

    /** Signs in through the API as the login screen does, without the screen. */
    private fun angemeldetOhneBildschirm() = runBlocking {
        app.serverWechseln(adresse)
        val erg = app.api()!!.anmelden(ANNA, "Wartung-2026", app.geraetAngaben) as Anmeldeergebnis.Erfolg
        app.zustand.signaturSchluessel = erg.sitzung.signaturSchluessel
    }

    private fun db() = app.datenbank

    @Test
    fun abgleichSendetDieOutboxMitServernummernUndHoltDiePakete() {
        angemeldetOhneBildschirm()
        val v = db().beginneVorgang("t1", "g1", "Solarium S5", "Sonnenstudio", "MAINTENANCE_CHECK", "2026-12-18T08:00:00Z")
        db().reiheEin("b1", "POST", "/api/service-events/{{localId:${v.localId}}}/findings", """{"description":"Riss"}""", v.localId)
        db().reiheEin("m1", "PATCH", "/api/service-events/{{localId:${v.localId}}}/complete", "{}", v.localId)
        // A completion that the server already has: 409, then the check finds it COMPLETED.
        db().reiheEin("m2", "PATCH", "/api/service-events/{{localId:${v.localId}}}/complete", "{}", v.localId)
        runBlocking { app.abgleich()!!.holeAlles() }

        assertTrue(db().auftraegeVon(v.localId).all { it.status == "uebertragen" })
        val ereignis = server.ereignisse[db().aufgeloest()[v.localId]]!!
        assertEquals("COMPLETED", ereignis.status)
        assertEquals("Riss", ereignis.aufzeichnungen["findings"]!!.single()["description"]!!.jsonPrimitive.content)
        val regeln = db().lesePaket("regelpaket")!!
        assertEquals(16, regeln.version!!.length)
        val einsatz = db().lesePaket("einsatzpaket")!!
        // Unchanged packages (If-None-Match → 304) are not stored again.
        Thread.sleep(5)
        runBlocking { app.abgleich()!!.holeAlles() }
        assertEquals(einsatz.geladenAm, db().lesePaket("einsatzpaket")!!.geladenAm)
        assertEquals(2, kotlinx.serialization.json.Json.parseToJsonElement(einsatz.json).let { (it as kotlinx.serialization.json.JsonObject)["termine"]!!.jsonArray.size })
    }

    @Test
    fun hintergrundAbgleichFuehrtDenAbgleichAus() {
        angemeldetOhneBildschirm()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AbgleichWorker.planen(app)
        val arbeit = WorkManager.getInstance(app).getWorkInfosForUniqueWork("abgleich").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(arbeit.id); setPeriodDelayMet(arbeit.id) }
        // CoroutineWorker runs on its own dispatcher.
        compose.waitUntil(20_000) { db().lesePaket("regelpaket") != null }
        assertNotNull(db().lesePaket("einsatzpaket"))
    }

    @Test
    fun datenbankHaeltVorgaengeUndEntwuerfeBisSieGeleertWird() {
        val v = db().beginneVorgang(null, "g9", "Gerät", "Kunde", "MAINTENANCE_CHECK", "2026-12-18T08:00:00Z")
        assertEquals(v, db().offenerVorgang(null, "g9"))
        assertNull(db().offenerVorgang("t1", "g9"))
        db().speichereEntwurf(v.localId, "pruefung", """{"a":"1"}""")
        db().speichereEntwurf(v.localId, "pruefung", """{"a":"2"}""")
        assertEquals("""{"a":"2"}""", db().leseEntwurf(v.localId, "pruefung"))
        assertEquals(mapOf("wartet" to 1), db().outboxStand())
        db().markiereAbgeschlossen(v.localId)
        assertNull(db().offenerVorgang(null, "g9"))
        assertNotNull(db().vorgang(v.localId)!!.abgeschlossenAm)
        val foto = app.fotos.lege(jpeg(40, 30))
        db().leere()
        assertNull(db().vorgang(v.localId)); assertNull(db().leseEntwurf(v.localId, "pruefung"))
        assertEquals(emptyMap<String, Int>(), db().outboxStand())
        assertNull(app.fotos.lies(foto))
    }

    @Test
    fun schluesselbundVerschluesseltUndAbmeldenLoeschtDieTokens() {
        val bund = Schluesselbund(app)
        bund.schreibe("zugang", "geheim")
        val roh = app.getSharedPreferences("ralvivik_schluesselbund", 0).getString("zugang", null)!!
        assertFalse(roh.contains("geheim"))
        assertEquals("geheim", bund.lies("zugang"))
        assertArrayEquals(bund.datenbankSchluessel(), Schluesselbund(app).datenbankSchluessel())
        app.zustand.zugangstoken = "z"; app.zustand.erneuerungstoken = "e"; app.zustand.offlineNachweis = "o"
        assertTrue(app.zustand.angemeldet)
        app.zustand.loesche()
        assertNull(app.zustand.zugangstoken); assertNull(app.zustand.erneuerungstoken)
        assertFalse(app.zustand.angemeldet)
    }

    @Test
    fun fotoWirdVerkleinertNachExifGedrehtUndVerschluesselt() {
        val datei = File(app.cacheDir, "roh.jpg").apply { writeBytes(jpeg(3000, 1000)) }
        ExifInterface(datei).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val verweis = app.fotos.lege(datei.readBytes())
        val abgelegt = File(app.filesDir, "fotos/$verweis.bin").readBytes()
        assertFalse(abgelegt[0] == 0xFF.toByte() && abgelegt[1] == 0xD8.toByte())
        val bild = app.fotos.lies(verweis)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(listOf(667, 2000), listOf(bild.width, bild.height))
    }

    @Test
    fun themaNimmtDieFarbenDesPakets() {
        angemeldet()
        val paket = ladeOberflaeche(db().lesePaket("oberflaeche")!!.json, Signaturpruefer(app.zustand.signaturSchluessel!!))
        fun primaer(): Int {
            var farbe = Color.Unspecified
            szene().onActivity { it.setContent { RalvivikThema(paket) { farbe = MaterialTheme.colorScheme.primary } } }
            compose.waitForIdle()
            return farbe.toArgb()
        }
        assertEquals(0xFF0B6E4F.toInt(), primaer())
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(0xFF6FD3A8.toInt(), primaer())
    }

    private fun jpeg(breite: Int, hoehe: Int): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()
}

/*
 * Drives the maintenance workflow end to end under Robolectric. Each test signs in, opens a
 * device's appointment, taps and types in the Compose UI, then checks either the queued orders in
 * the local database or what the test server received. auftraege reads the orders back by grouping
 * a Vorgang's queued bodies under the last segment of their path, so one assertion can pick, say,
 * the single "measurement-runs" body. The tests rely on the served fixture data: appointment t1
 * with device g1 ("Solarium S5 · SN-1001") is a MAINTENANCE_CHECK, and t2 with g2 ("Kabine K2 ·
 * SN-2002") is a REPAIR.
 */
package de.ralvivik.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import de.ralvivik.app.daten.Datenbank
import de.ralvivik.stubs.Server
import de.ralvivik.kern.pakete.ralvivikJson
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EinsatzTest : AppTestBasis() {

    /**
     * The open Vorgang for an appointment and device; the defaults match the device that oeffne
     * opens by default. The !! turns "no open Vorgang" into a test failure.
     */
    private fun vorgang(termin: String = "t1", geraet: String = "g1"): Datenbank.Vorgang =
        app.datenbank.offenerVorgang(termin, geraet)!!

    /** Queued orders of the Vorgang by kind (last path segment) → bodies. */
    private fun auftraege(v: Datenbank.Vorgang) = app.datenbank.koerperVon(v.localId)
        .groupBy({ it.first.substringAfterLast('/') }, { ralvivikJson.parseToJsonElement(it.second).jsonObject })

    /**
     * Returns the scenario itself, not just the result of the UI steps, so a test can later reach
     * the activity (onActivity, recreate). Waiting for the "Übertragung" tab makes sure the
     * Vorgang screen is showing before the test goes on.
     */
    private fun oeffne(geraet: String = "Wartung: Solarium S5 · SN-1001"): ActivityScenario<MainActivity> =
        angemeldet().also {
            tippeAuf(geraet)
            warte("Übertragung")
        }

    @Test
    fun abgleichZeigtStandUndOfflineHinweis() {
        angemeldet()
        warte("Sonnenstudio Lindenhof")
        // The status line shows only the first seven characters of the stored package version; a
        // 16-character hash such as "0123456789abcdef" appears as "0123456".
        val oberflaeche = app.datenbank.lesePaket("oberflaeche")!!.version!!
        assertTrue(sieht("Alles übertragen · Stand ") && sieht("· Oberfläche ${oberflaeche.take(7)}"))
        // Pointing the app at port 1 on localhost makes the next sync fail to connect, which is
        // what brings up the offline notice.
        app.serverWechseln("https://localhost:1")
        tippeAuf("Abgleichen")
        warte("Offline – Eingaben werden gespeichert")
        // The stored appointments stay.
        assertTrue(sieht("Fitness am Hafen"))
    }

    @Test
    fun ohneTermineErscheintDerLeertext() {
        // CLARA gets no appointments because the server filters the einsatzpaket's termine by
        // technikerId.
        angemeldet(CLARA)
        warte("Keine Einsätze in den nächsten Tagen.")
    }

    @Test
    fun vorgangWirdEinmalAngelegtUndFortgesetzt() {
        oeffne()
        val v = vorgang()
        // Opening the device queues exactly one order, the one that creates the service event.
        assertEquals(listOf("/api/service-events"), app.datenbank.auftraegeVon(v.localId).map { it.pfadVorlage })
        assertEquals("MAINTENANCE_CHECK", v.eventType)
        // Main steps first; the repair step is hidden by its wenn rule.
        assertTrue(sieht("Prüfung") && sieht("Vorbereitung") && !sieht("Reparatur"))
        // Goes back and reopens the same device: the same Vorgang must come back, and no second
        // create order may be queued.
        tippeAuf("‹")
        tippeAuf("Wartung: Solarium S5 · SN-1001")
        warte("Übertragung")
        assertEquals(v, vorgang())
        assertEquals(1, app.datenbank.auftraegeVon(v.localId).size)
    }

    @Test
    fun pruefungsBausteineReihenIhreAuftraegeEin() {
        oeffne()
        tippeAuf("entfällt", 0); tippeAuf("entfällt", 1)
        tippeAuf("Sichtprüfung speichern")
        tippeAuf("nicht möglich", 0)
        tippeAuf("Funktionsprüfungen speichern")
        tippeAuf("Gerätetester GT-1 · E-77")
        // The German decimal comma is entered here and must reach the order as the number 0.5.
        tippe("Schutzleiterwiderstand (Ω)", "0,5")
        tippe("Isolationswiderstand (MΩ)", "5")
        // Each field is kept as a draft of the step.
        assertTrue(app.datenbank.leseEntwurf(vorgang().localId, "pruefung")!!.contains("\"ec.w.1\":\"5\""))
        // With the values 0,5 and 5, the rules evaluate on the device, with no server, to FAIL.
        tippeAuf("Offline bewerten")
        warte("Offline bewertet: FAIL")
        tippeAuf("Elektrocheck speichern")
        tippeAuf("UV-Messgerät · O-12")
        tippe("Mitte", "120"); tippe("Kopf", "118")
        tippeAuf("Messungen speichern")
        // Lets the pending saves finish before the database is read.
        compose.waitForIdle()

        // Keys are the last path segment, e.g. "/api/service-events" becomes "service-events".
        val a = auftraege(vorgang())
        assertEquals(listOf("NOT_APPLICABLE", "NOT_APPLICABLE"),
            a["visual-inspection"]!!.single()["items"]!!.jsonArray.map { it.jsonObject["result"]!!.jsonPrimitive.content })
        assertEquals("ft-notaus", a["functional-test-results"]!!.single()["results"]!!.jsonArray.single().jsonObject["definitionId"]!!.jsonPrimitive.content)
        val elektro = a["electrical-test-runs"]!!.single()
        assertEquals("pm1", elektro["instrumentId"]!!.jsonPrimitive.content)
        // Measurements keep the order of the fields: the protective-conductor value first, then
        // the insulation value.
        assertEquals(listOf(0.5, 5.0), elektro["measurements"]!!.jsonArray.map { it.jsonObject["value"]!!.jsonPrimitive.content.toDouble() })
        val messung = a["measurement-runs"]!!.single()
        assertEquals("md-uv", messung["measurementDefinitionId"]!!.jsonPrimitive.content)
        assertEquals(listOf("pos-mitte", "pos-kopf"), messung["values"]!!.jsonArray.map { it.jsonObject["positionId"]!!.jsonPrimitive.content })
        // Saved fields are cleared from the draft.
        assertFalse(app.datenbank.leseEntwurf(vorgang().localId, "pruefung")!!.contains("ec.w.1"))
    }

    @Test
    fun weitereBausteineUndUnbekannterBaustein() {
        oeffne()
        // Covers step types beyond the checks: a hint, an access refusal, a measure, counter
        // readings, and a closing step that holds an unknown Baustein.
        tippeAuf("Vorbereitung")
        warte("Gerät vor Beginn spannungsfrei schalten.")
        tippeAuf("Zugang")
        tippe("Begründung *", "Betreiber nicht anwesend")
        tippeAuf("Verweigerung dokumentieren")
        tippeAuf("Befunde")
        tippeAuf("Röhrenwechsel")
        tippeAuf("Maßnahme speichern")
        tippe("Kanal (z.B. Lampe 1)", "Lampe 1")
        tippe("Betriebsstunden", "512,5")
        tippeAuf("Zählerstände speichern")
        tippeAuf("Abschluss")
        // The unknown Baustein shows this notice in its place, yet the other parts of the step
        // (the hint, the remark field and the signature) still work, as the next steps show.
        warte("Diese Ansicht braucht eine neuere App-Version.")
        assertTrue(sieht("Nach der Wartung Prüfplakette erneuern."))
        tippe("Bemerkung", "Alles sauber")
        // A signature drawn with the finger below its title.
        val titel = compose.onNodeWithText("Unterschrift Betreiber").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            swipe(Offset(titel.left + 40f, titel.bottom + 60f), Offset(titel.left + 240f, titel.bottom + 120f))
        }
        tippeAuf("Übernehmen")
        warte("Unterschrift Betreiber ✓")
        tippeAuf("Abschlussdaten speichern")
        compose.waitForIdle()

        val a = auftraege(vorgang())
        assertEquals("Betreiber nicht anwesend", a["operator-refusals"]!!.single()["reasonNotes"]!!.jsonPrimitive.content)
        assertEquals("ra-roehre", a["measures"]!!.single()["measureTypeId"]!!.jsonPrimitive.content)
        val zaehler = a["operating-hours"]!!.single()["readings"]!!.jsonArray.single().jsonObject
        assertEquals(listOf("Lampe 1", "512.5", "OPERATING_HOURS"), listOf("channel", "value", "counterType").map { zaehler[it]!!.jsonPrimitive.content })
        val uebergabe = a["handover"]!!.single()
        assertEquals("Alles sauber", uebergabe["bemerkung"]!!.jsonPrimitive.content)
        // The signature is sent as a PNG data URI, not as a file upload.
        assertTrue(uebergabe["unterschrift"]!!.jsonPrimitive.content.startsWith("data:image/png;base64,"))
    }

    @Test
    fun reparaturZeigtIhrenSchritt() {
        oeffne("Wartung: Kabine K2 · SN-2002")
        // The K2 appointment is a repair, so the Reparatur step, which its wenn rule hides for t1,
        // is shown here.
        assertEquals("REPAIR", vorgang("t2", "g2").eventType)
        tippeAuf("Reparatur")
        warte("Fehlerbild *")
        assertFalse(sieht("Nach der Wartung Prüfplakette erneuern."))
    }

    @Test
    fun befundMitFotoWirdAbgeschlossenUndUebertragen() {
        val szene = oeffne()
        val v = vorgang()
        tippeAuf("Befunde")
        tippe("Beschreibung *", "Riss im Acrylglas")
        tippeAuf("Mangel")
        tippeAuf("Foto aufnehmen")
        // The camera (the host's part) writes its picture into the file it was given; meanwhile
        // the activity is recreated, and its result reaches the new one.
        var kamera = 0
        // Plays the camera: it takes the intent the app started, writes a JPEG into the
        // EXTRA_OUTPUT Uri and keeps the request code for later.
        szene.onActivity { activity ->
            val start = shadowOf(activity).nextStartedActivityForResult
            val ziel = start.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            activity.contentResolver.openOutputStream(ziel)!!.use { it.write(jpeg()) }
            kamera = start.requestCode
        }
        // The recreated activity must still accept the result. The ActivityResultRegistry keeps
        // the mapping from request code to key across saved state, so dispatching under the old
        // code reaches the new activity's launcher.
        szene.recreate()
        entsperre()
        szene.onActivity { it.activityResultRegistry.dispatchResult(kamera, Activity.RESULT_OK, Intent()) }
        // Navigation starts over after the recreation, so the device and the Befunde step are
        // opened again.
        tippeAuf("Wartung: Solarium S5 · SN-1001")
        tippeAuf("Befunde")
        warte("1 Foto(s) angehängt")
        tippeAuf("Aus Galerie")
        szene.onActivity { activity ->
            val galerie = shadowOf(activity).nextStartedActivityForResult
            // The gallery answer is a content Uri from the app's own FileProvider authority,
            // pointing at a JPEG written into the cache.
            val bild = java.io.File(activity.cacheDir, "kamera/galerie.jpg").apply { writeBytes(jpeg()) }
            val uri = androidx.core.content.FileProvider.getUriForFile(activity, "de.ralvivik.app.fotos", bild)
            shadowOf(activity).receiveResult(galerie.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        warte("2 Foto(s) angehängt")
        tippeAuf("Befund speichern")
        tippeAuf("Übertragung")
        // The transfer view lists the queued "Vorgang anlegen" order and the mandatory points
        // still open.
        warte("Vorgang anlegen")
        warte("Pflichtpunkte")
        // The visual inspection is still missing, and the list is labelled with the first seven
        // characters of the stored rules version.
        assertTrue(sieht("• Sichtprüfung") && sieht("(Regelstand ${app.datenbank.lesePaket("regelpaket")!!.version!!.take(7)})"))
        tippeAuf("Wartung abschließen")
        warte("Abschluss ist eingereiht.")
        // Allows up to 20 s for every order of the Vorgang, including the photo uploads, to reach
        // status "uebertragen".
        compose.waitUntil(20_000) { app.datenbank.auftraegeVon(v.localId).all { it.status == "uebertragen" } }
        warte("complete: ✓ übertragen")

        // On the server there must be exactly one completed event for g1. Its finding carries both
        // photos, stored under the finding id.
        val ereignis = server.ereignisse.values.single { it.koerper["deviceId"] == JsonPrimitive("g1") && it.status == "COMPLETED" }
        val befund = ereignis.aufzeichnungen["findings"]!!.single()
        assertEquals("Riss im Acrylglas", befund["description"]!!.jsonPrimitive.content)
        assertEquals(2, ereignis.medien[befund["id"]!!.jsonPrimitive.content]!!.size)
        // The photo is deleted after the upload.
        assertEquals(0, app.filesDir.resolve("fotos").listFiles()!!.size)
    }

    @Test
    fun fehlgeschlageneAuftraegeWerdenErneutGesendet() {
        // On the server a maintenance of the device is still open.
        val offen = Server.Ereignis("se-web", JsonObject(mapOf("deviceId" to JsonPrimitive("g2"))))
        // A new Ereignis starts as "OPEN", so the server answers the app's create order for g2
        // with 409 WARTUNG_OFFEN.
        server.ereignisse[offen.id] = offen
        oeffne("Wartung: Kabine K2 · SN-2002")
        tippeAuf("Übertragung")
        tippeAuf("Wartung abschließen")
        warte("In Ralvivik ist für dieses Gerät schon eine Wartung offen.")
        // Closing the blocking event on the server lets the resent create succeed. The complete
        // order queued behind it then goes through as well.
        offen.status = "COMPLETED"
        tippeAuf("Erneut senden")
        warte("Vorgang anlegen: ✓ übertragen")
        warte("complete: ✓ übertragen")
    }

    /**
     * A blank 64×48 bitmap compressed as JPEG at quality 90. It starts with the FF D8 bytes that
     * the server's photo endpoint checks for.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}

/*
 * Unit tests of the core without Android, using a fresh Ed25519 key pair to sign test documents in
 * the same "payload.signature" Base64url format the server uses. They cover signature checking,
 * loading of the offline proof and the rules package, the visibility-rule evaluator, the outbox's
 * status mapping, backoff and path placeholders, and lenient decoding of unknown Bausteine. The
 * last test runs the fixture regeln.js through QuickJS via Regeln against the fixture
 * einsatzpaket, much as the app does.
 */
package de.ralvivik.kern

import com.google.crypto.tink.subtle.Ed25519Sign
import de.ralvivik.app.regeln.QuickJsMotor
import de.ralvivik.kern.pakete.Baustein
import de.ralvivik.kern.pakete.PaketFehler
import de.ralvivik.kern.pakete.Schritt
import de.ralvivik.kern.pakete.ladeOfflineNachweis
import de.ralvivik.kern.pakete.ralvivikJson
import de.ralvivik.kern.regeln.ElektrocheckDaten
import de.ralvivik.kern.regeln.Regeln
import de.ralvivik.kern.regeln.Sichtbarkeit
import de.ralvivik.kern.regeln.Vollstaendigkeit
import de.ralvivik.kern.regeln.ladeRegelpaket
import de.ralvivik.kern.signatur.SignaturFehler
import de.ralvivik.kern.signatur.Signaturpruefer
import de.ralvivik.kern.sync.Ausgang
import de.ralvivik.kern.sync.Outbox
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KernTest {
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own key pair,
     * and pruefer trusts only that pair's public key.
     */
    private val paar = Ed25519Sign.KeyPair.newKeyPair()
    private val pruefer = Signaturpruefer(Base64.getEncoder().encodeToString(paar.publicKey))

    /**
     * Both parts are URL-safe Base64 without padding, joined by a dot; the signature covers the
     * raw payload bytes.
     */
    private fun signiere(text: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString(text.toByteArray()) + "." + b64.encodeToString(Ed25519Sign(paar.privateKey).sign(text.toByteArray()))
    }

    /** The rules' version: the first 16 hex characters of SHA-256 over the code. */
    private fun stand(code: String) = MessageDigest.getInstance("SHA-256").digest(code.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16)

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun signaturpruefungLehntVeraendertesUndFremdesAb() {
        assertEquals("hallo", pruefer.oeffneText(signiere("hallo")))
        val (daten, signatur) = signiere("hallo").split('.')
        // Swaps the payload for "hallO" but keeps the signature of "hallo", so verification must
        // fail.
        val anders = Base64.getUrlEncoder().withoutPadding().encodeToString("hallO".toByteArray())
        assertThrows(SignaturFehler::class.java) { pruefer.oeffne("$anders.$signatur") }
        // A payload with no signature part is rejected too.
        assertThrows(SignaturFehler::class.java) { pruefer.oeffne(daten) }
        // A 16-byte key is refused when the checker is built; an Ed25519 public key is 32 bytes.
        assertThrows(SignaturFehler::class.java) { Signaturpruefer(Base64.getEncoder().encodeToString(ByteArray(16))) }
        val nachweis = """{"art":"ralvivik-oberflaeche","version":1,"nutzerId":"u","email":"e","rolle":"r","geraetId":"g",
            "ausgestelltAm":"2026-01-01T00:00:00Z","gueltigBis":"2026-02-01T00:00:00Z"}"""
        // Correctly signed, but its art names the UI package, so loading it as an offline proof
        // must fail.
        assertThrows(PaketFehler::class.java) { ladeOfflineNachweis(signiere(nachweis), pruefer) }
        val echt = ladeOfflineNachweis(signiere(nachweis.replace("ralvivik-oberflaeche", "ralvivik-offline-nachweis")), pruefer)
        // With the right art the proof loads, yet gueltig() must report false for the fixed
        // validity window given in the document.
        assertFalse(echt.gueltig())
    }

    @Test
    fun regelpaketMussZuSeinemCodePassen() {
        val code = "var R = {};"
        val stand = stand(code)
        // Builds the server's response shape: an outer regelVersion, plus a signed inner document
        // with its own regelVersion, globalName and code.
        fun antwort(inhaltStand: String, antwortStand: String = inhaltStand, name: String = "R") =
            """{"regelVersion":"$antwortStand","schnittstelle":1,"dokument":"${signiere(
                """{"art":"ralvivik-regelpaket","regelVersion":"$inhaltStand","schnittstelle":1,"globalName":"$name","code":"$code"}""")}"}"""
        assertEquals(stand, ladeRegelpaket(antwort(stand), pruefer).regelVersion)
        // The inner version is not the hash of the code, so the package is rejected.
        assertThrows(PaketFehler::class.java) { ladeRegelpaket(antwort("0123456789abcdef"), pruefer) }
        // The outer and inner versions differ, so the package is rejected.
        assertThrows(PaketFehler::class.java) { ladeRegelpaket(antwort(stand, "anders"), pruefer) }
        // A dotted globalName is rejected.
        assertThrows(PaketFehler::class.java) { ladeRegelpaket(antwort(stand, name = "R.x"), pruefer) }
    }

    @Test
    fun sichtbarkeitsRegeln() {
        val k = mapOf<String, Any>("ereignis.typ" to "REPAIR", "n" to 3)
        fun sicht(regel: String) = Sichtbarkeit.sichtbar(Json.parseToJsonElement(regel), k)
        assertTrue(sicht("""{"==":[{"var":"ereignis.typ"},"REPAIR"]}"""))
        assertFalse(sicht("""{"!=":[{"var":"ereignis.typ"},"REPAIR"]}"""))
        // Numbers compare by value: the integer 3 in the context equals 3.0 in the rule.
        assertTrue(sicht("""{"==":[{"var":"n"},3.0]}"""))
        // "REPAIR" is in the list, so the negation makes the rule false.
        assertFalse(sicht("""{"!":{"in":[{"var":"ereignis.typ"},["REPAIR","X"]]}}"""))
        // Unreadable parts hide nothing.
        assertTrue(sicht("""{"and":[{"??":1},{"==":[{"var":"n"},3]}]}"""))
        // An empty "or" has no true branch and hides the element.
        assertFalse(sicht("""{"or":[]}"""))
        // An object with two operators is unreadable and therefore counts as visible.
        assertTrue(sicht("""{"==":1,"!":2}"""))
        assertTrue(Sichtbarkeit.sichtbar(null, k))
    }

    @Test
    fun outboxEntscheidetWartetUndLoestPfadeAuf() {
        // The boolean second argument separates the complete call: a 409 there means "check the
        // completion", while elsewhere a 409 is a plain failure. Network errors (null) and 503 are
        // retried later; 401 asks for a new sign-in.
        assertEquals(Ausgang.UEBERTRAGEN, Outbox.entscheide(201, false))
        assertEquals(Ausgang.SPAETER, Outbox.entscheide(null, false))
        assertEquals(Ausgang.SPAETER, Outbox.entscheide(503, false))
        assertEquals(Ausgang.ANMELDUNG_NOETIG, Outbox.entscheide(401, false))
        assertEquals(Ausgang.ABSCHLUSS_PRUEFEN, Outbox.entscheide(409, true))
        assertEquals(Ausgang.FEHLGESCHLAGEN, Outbox.entscheide(409, false))
        // The waits double from 2 s (1 → 2 000, 8 → 256 000 ms), start at 0 for attempt 0, and are
        // capped at 300 000 ms, as attempt 60 shows.
        assertEquals(listOf(0L, 2_000L, 256_000L, 300_000L), listOf(0, 1, 8, 60).map { Outbox.wartezeitMs(it) })
        assertEquals("/a/7/b/9", Outbox.loesePfad("/a/{{localId:x}}/b/{{localId:y}}", mapOf("x" to "7", "y" to "9")))
        // If any placeholder has no known localId, the path cannot be resolved yet and the result
        // is null.
        assertNull(Outbox.loesePfad("/a/{{localId:x}}/b/{{localId:y}}", mapOf("x" to "7")))
    }

    @Test
    fun unbekannterBausteinBleibtErhalten() {
        // The second Baustein has a type unknown to the decoder, but decoding still succeeds.
        val schritt = ralvivikJson.decodeFromString(Schritt.serializer(), """{"id":"s","titel":{"de":"S","en-GB":"S"},"haupt":true,
            "bausteine":[{"typ":"hinweis","text":{"de":"d","en-GB":"e"},"ton":"info"},{"typ":"zukunft","x":1}]}""")
        assertTrue(schritt.bausteine[0] is Baustein.Hinweis)
        // The unknown part is kept as Unbekannt with its typ, not dropped.
        assertEquals("zukunft", (schritt.bausteine[1] as Baustein.Unbekannt).typ)
    }

    /** The rules of the server replacement, run by QuickJS through Regeln as the app does. */
    @Test
    fun regelnBewertenElektrocheckUndVollstaendigkeit() = runBlocking {
        // The path is relative to the working directory of the test run.
        val code = File("stubs/daten/regeln.js").readText()
        val stand = stand(code)
        // Same content as the server's regelpaket: art, a version equal to the code hash,
        // globalName RalvivikRegeln, and schnittstelle 1 added as a number.
        val inhalt = JsonObject(mapOf("art" to "ralvivik-regelpaket", "regelVersion" to stand, "globalName" to "RalvivikRegeln", "code" to code)
            .mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) } + ("schnittstelle" to kotlinx.serialization.json.JsonPrimitive(1)))
        val regeln = Regeln(ladeRegelpaket("""{"regelVersion":"$stand","schnittstelle":1,"dokument":"${signiere(inhalt.toString())}"}""", pruefer), QuickJsMotor())
        val einsatz = json(File("stubs/daten/einsatzpaket.json").readText())
        val daten = ElektrocheckDaten.aus(einsatz, "g1")!!
        // For device g1 there are exactly two applicable definitions, in this order: rpe first,
        // then riso.
        assertEquals(listOf("rpe", "riso"), daten.anwendbar.map { it["measurementDefinitionId"]!!.jsonPrimitive.content })
        // Only the rpe reading varies; riso is fixed at 5.0 and the instrument at pm1. The
        // groesser flag is passed through with the rpe reading.
        fun bewerte(rpe: Double?, groesser: Boolean = false) = json(runBlocking {
            regeln.elektrocheck(daten.bewertungsEingabe(listOf(
                ElektrocheckDaten.Messung(daten.anwendbar[0], rpe, groesser), ElektrocheckDaten.Messung(daten.anwendbar[1], 5.0)), "pm1").toString())
        })["overallResult"]!!.jsonPrimitive.content
        assertEquals("PASS", bewerte(0.2))
        assertEquals("FAIL", bewerte(0.2, groesser = true))
        // A missing rpe value gives INCOMPLETE rather than FAIL.
        assertEquals("INCOMPLETE", bewerte(null))

        // Returns the "missing" array of the completeness result as JSON text, so the tests can
        // look for titles with contains.
        fun offen(auftraege: List<Vollstaendigkeit.Auftrag>, ergebnisse: List<String?> = emptyList()) = json(runBlocking {
            regeln.vollstaendigkeit(Vollstaendigkeit.eingabe(einsatz, "g1", "MAINTENANCE_CHECK", auftraege, ergebnisse).toString())
        })["missing"].toString()
        val leer = offen(emptyList())
        listOf("Sichtprüfung", "Funktionsprüfung Not-Aus", "Messung Bestrahlungsstärke UV-B", "Elektrocheck").forEach { assertTrue(it, it in leer) }
        // "Lüfter" is not required for g1 in a maintenance check.
        assertFalse("Lüfter" in leer)
        val alles = listOf(
            Vollstaendigkeit.Auftrag("visual-inspection", json("""{"items":[{"itemCode":"A","result":"PASS"}]}""")),
            Vollstaendigkeit.Auftrag("functional-test-results", json("""{"results":[{"definitionId":"ft-notaus","result":"PASS"}]}""")),
            Vollstaendigkeit.Auftrag("measurement-runs", json("""{"measurementDefinitionId":"md-uv","spectrumId":"sp-uvb",
                "values":[{"positionId":"pos-mitte","value":1},{"positionId":"pos-kopf","value":2}]}""")),
            Vollstaendigkeit.Auftrag("electrical-test-runs", json("{}")),
        )
        // With every point recorded and the electrical check passed, nothing is missing.
        assertEquals("[]", offen(alles, listOf("PASS")))
        // A FAIL result adds a required finding for the failed electrical check.
        assertTrue("Befund zum nicht bestandenen Elektrocheck" in offen(alles, listOf("FAIL")))
    }
}

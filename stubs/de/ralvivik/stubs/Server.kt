// Stand-in for the company server that the app signs in to: a small HTTPS server (JDK's
// HttpsServer) that does the real work for each call the app makes. Accounts come from
// daten/konten.json; it issues and renews tokens, signs the offline proof and the three packages
// (Ed25519, a key made at each start), keeps service events with what was recorded for them, and
// takes photo uploads. Start: README ("Server replacement"); the tests start it on a free port.
package de.ralvivik.stubs

import com.google.crypto.tink.subtle.Ed25519Sign
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Starts the server on the port given as first argument (or -Dport, default 8443) and keeps it running. */
fun main(args: Array<String>) {
    val server = Server(port = args.firstOrNull()?.toInt() ?: Integer.getInteger("port", 8443))
    println("Server replacement on https://localhost:${server.port}")
}

class Server(
    port: Int = 0,
    /** Lifetime of an access token (setting). */
    var zugangSekunden: Long = 900,
    /** How long an offline proof stays valid (setting). */
    var offlineSekunden: Long = 7 * 24 * 3600,
    private val daten: File = File(System.getProperty("stubs.daten", "stubs/daten")),
) : AutoCloseable {
    /** Blocked devices by installation id; the file daten/gesperrt.txt is read at start. */
    val gesperrt: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply {
        File(daten, "gesperrt.txt").takeIf { it.exists() }?.readLines()?.map { it.trim() }
            ?.filter { it.isNotEmpty() && !it.startsWith("#") }?.let { addAll(it) }
    }
    /** Service events by id. */
    val ereignisse = ConcurrentHashMap<String, Ereignis>()

    private val schluessel = Ed25519Sign.KeyPair.newKeyPair()
    private val signierer = Ed25519Sign(schluessel.privateKey)
    private val konten = Json.parseToJsonElement(File(daten, "konten.json").readText()) as JsonArray
    private val zugaenge = ConcurrentHashMap<String, Pair<Sitzung, Instant>>()
    private val erneuerungen = ConcurrentHashMap<String, Sitzung>()
    private val befunde = ConcurrentHashMap<String, Ereignis>()
    /** clientRequestId → id, so that a repeated order gets the same id again. */
    private val auftraege = ConcurrentHashMap<String, String>()
    private val https = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = https.address.port

    class Sitzung(val konto: JsonObject, val installationsId: String)

    class Ereignis(val id: String, val koerper: JsonObject) {
        @Volatile var status = "OPEN"
        val aufzeichnungen = ConcurrentHashMap<String, MutableList<JsonObject>>()
        /** Uploaded photos: finding id → bytes of each file. */
        val medien = ConcurrentHashMap<String, MutableList<ByteArray>>()
    }

    private class Antwort(val status: Int, val koerper: JsonObject? = null, val etag: String? = null)

    init {
        val tresor = KeyStore.getInstance("PKCS12").apply {
            File(daten.parentFile, "localhost.p12").inputStream().use { load(it, PASSWORT) }
        }
        // The JDK's own TLS, also where Robolectric puts Conscrypt first.
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(tresor, PASSWORT) }.keyManagers, null, null)
        }
        // SunJSSE reads its EC groups once per JVM through the first provider. Robolectric puts
        // Conscrypt first, which cannot read them; so they are read here, past it.
        val conscrypt = Security.getProvider("Conscrypt")?.also { Security.removeProvider(it.name) }
        try { tls.createSSLEngine() } finally { conscrypt?.let { Security.insertProviderAt(it, 1) } }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { austausch -> austausch.use { beantworte(it) } }
        https.start()
    }

    override fun close() = https.stop(0)

    private fun beantworte(a: HttpExchange) {
        val antwort = try {
            leite(a.requestMethod, a.requestURI.path, a)
        } catch (e: Exception) {
            fehler(400, e.message ?: "Ungültige Anfrage", "UNGUELTIG")
        }
        antwort.etag?.let { a.responseHeaders.add("ETag", it) }
        if (antwort.koerper == null) {
            a.sendResponseHeaders(antwort.status, -1)
        } else {
            val bytes = antwort.koerper.toString().toByteArray()
            a.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            a.sendResponseHeaders(antwort.status, bytes.size.toLong())
            a.responseBody.write(bytes)
        }
    }

    private fun leite(methode: String, pfad: String, a: HttpExchange): Antwort {
        val teile = pfad.trim('/').split('/')
        when ("$methode $pfad") {
            "POST /api/mobile/v1/auth/anmelden" -> return anmelden(json(a))
            "POST /api/mobile/v1/auth/erneuern" -> return erneuern(json(a))
        }
        val zugang = a.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { zugaenge[it] }
        if (zugang != null && zugang.first.installationsId in gesperrt) return gesperrtFehler()
        val sitzung = zugang?.takeIf { Instant.now().isBefore(it.second) }?.first
            ?: return fehler(401, "Nicht angemeldet oder Token abgelaufen", "TOKEN_UNGUELTIG")
        return when {
            "$methode $pfad" == "POST /api/mobile/v1/auth/abmelden" -> abmelden(sitzung)
            methode == "GET" && pfad.startsWith("/api/mobile/v1/pakete/") ->
                paket(teile.last(), sitzung, a.requestHeaders.getFirst("If-None-Match"))
            "$methode $pfad" == "POST /api/service-events" -> eroeffne(json(a))
            methode == "GET" && teile.size == 3 && pfad.startsWith("/api/service-events/") -> stand(teile[2])
            methode == "PATCH" && teile.size == 4 && teile[3] == "complete" -> abschliessen(teile[2])
            methode == "POST" && teile.size == 4 && teile[1] == "service-events" -> zeichneAuf(teile[2], teile[3], json(a))
            methode == "POST" && teile.size == 4 && teile[1] == "findings" && teile[3] == "media" -> foto(teile[2], a)
            else -> fehler(404, "Unbekannt: $methode $pfad", "UNBEKANNT")
        }
    }

    // --- Anmeldung ---

    private fun anmelden(anfrage: JsonObject): Antwort {
        val konto = konten.map { it.jsonObject }.firstOrNull { text(it, "email") == text(anfrage, "email") }
        if (konto == null || text(konto, "password") != text(anfrage, "password")) {
            return fehler(401, "E-Mail oder Passwort ist falsch.", "ANMELDUNG_FEHLGESCHLAGEN")
        }
        val installationsId = text(anfrage["geraet"]!!.jsonObject, "installationsId")!!
        if (installationsId in gesperrt) return gesperrtFehler()
        val code = text(konto, "mfaCode")
        val gegeben = text(anfrage, "code")
        if (code != null && gegeben == null) return Antwort(200, buildJsonObject { put("mfaErforderlich", true) })
        if (code != null && gegeben != code) return fehler(401, "Der Code ist falsch.", "CODE_FALSCH")
        return Antwort(200, sitzungJson(Sitzung(konto, installationsId)))
    }

    private fun erneuern(anfrage: JsonObject): Antwort {
        val sitzung = text(anfrage, "erneuerungstoken")?.let { erneuerungen.remove(it) }
            ?: return fehler(401, "Sitzung abgelaufen, bitte neu anmelden.", "ERNEUERUNG_UNGUELTIG")
        if (sitzung.installationsId in gesperrt) return gesperrtFehler()
        return Antwort(200, sitzungJson(sitzung))
    }

    private fun abmelden(sitzung: Sitzung): Antwort {
        zugaenge.values.removeIf { it.first === sitzung }
        erneuerungen.values.removeIf { it === sitzung }
        return Antwort(204)
    }

    /** New tokens and a new offline proof for the session. */
    private fun sitzungJson(sitzung: Sitzung): JsonObject {
        val jetzt = Instant.now()
        val zugang = UUID.randomUUID().toString()
        val erneuerung = UUID.randomUUID().toString()
        zugaenge[zugang] = sitzung to jetzt.plusSeconds(zugangSekunden)
        erneuerungen[erneuerung] = sitzung
        val konto = sitzung.konto
        val geraetId = "geraet-" + sitzung.installationsId
        val gueltigBis = jetzt.plusSeconds(offlineSekunden).toString()
        val nachweis = buildJsonObject {
            put("art", "ralvivik-offline-nachweis"); put("version", 1)
            put("nutzerId", text(konto, "id")); put("email", text(konto, "email")); put("rolle", text(konto, "role"))
            put("geraetId", geraetId); put("ausgestelltAm", jetzt.toString()); put("gueltigBis", gueltigBis)
        }
        return buildJsonObject {
            put("zugangstoken", zugang); put("zugangGueltigSekunden", zugangSekunden)
            put("erneuerungstoken", erneuerung); put("erneuerungGueltigBis", jetzt.plusSeconds(30 * 24 * 3600).toString())
            put("geraetId", geraetId)
            put("offlineNachweis", buildJsonObject { put("gueltigBis", gueltigBis); put("dokument", signiere(nachweis.toString())) })
            put("nutzer", JsonObject(konto.filterKeys { it in setOf("id", "email", "role", "displayName", "locale") }))
            put("signaturSchluessel", Base64.getEncoder().encodeToString(schluessel.publicKey))
        }
    }

    // --- Pakete ---

    private fun paket(art: String, sitzung: Sitzung, etagDesGeraets: String?): Antwort {
        val (etag, koerper) = when (art) {
            "oberflaeche" -> {
                val inhalt = File(daten, "oberflaeche.json").readText()
                val version = hash(inhalt)
                val dokument = JsonObject(Json.parseToJsonElement(inhalt).jsonObject +
                    mapOf("art" to JsonPrimitive("ralvivik-oberflaeche"), "paketVersion" to JsonPrimitive(version)))
                version to buildJsonObject { put("paketVersion", version); put("dokument", signiere(dokument.toString())) }
            }
            "einsatzpaket" -> {
                // The technician sees only the appointments assigned to him.
                val alles = Json.parseToJsonElement(File(daten, "einsatzpaket.json").readText()).jsonObject
                val termine = (alles["termine"] as JsonArray).filter { text(it.jsonObject, "technikerId") == text(sitzung.konto, "id") }
                val paket = JsonObject(alles + ("termine" to JsonArray(termine)))
                hash(paket.toString()) to paket
            }
            "regelpaket" -> {
                val code = File(daten, "regeln.js").readText()
                val version = hash(code)
                val inhalt = buildJsonObject {
                    put("art", "ralvivik-regelpaket"); put("regelVersion", version); put("schnittstelle", 1)
                    put("globalName", "RalvivikRegeln"); put("code", code)
                }
                version to buildJsonObject {
                    put("regelVersion", version); put("schnittstelle", 1); put("dokument", signiere(inhalt.toString()))
                }
            }
            else -> return fehler(404, "Kein Paket $art", "UNBEKANNT")
        }
        return if (etagDesGeraets == etag) Antwort(304, etag = etag) else Antwort(200, koerper, etag)
    }

    /** `payload.signature`, both Base64url, as the app's Signaturpruefer opens it. */
    private fun signiere(text: String): String {
        val kodierer = Base64.getUrlEncoder().withoutPadding()
        val bytes = text.toByteArray()
        return kodierer.encodeToString(bytes) + "." + kodierer.encodeToString(signierer.sign(bytes))
    }

    // --- Service-Ereignisse ---

    private fun eroeffne(koerper: JsonObject): Antwort {
        text(koerper, "clientRequestId")?.let { auftraege[it] }?.let { return Antwort(200, mitId(it)) }
        val geraet = text(koerper, "deviceId")
        if (ereignisse.values.any { text(it.koerper, "deviceId") == geraet && it.status == "OPEN" }) {
            return fehler(409, "Für dieses Gerät ist schon eine Wartung offen.", "WARTUNG_OFFEN")
        }
        val ereignis = Ereignis("se-" + UUID.randomUUID(), koerper)
        ereignisse[ereignis.id] = ereignis
        text(koerper, "clientRequestId")?.let { auftraege[it] = ereignis.id }
        return Antwort(201, mitId(ereignis.id))
    }

    private fun zeichneAuf(ereignisId: String, art: String, koerper: JsonObject): Antwort {
        val ereignis = ereignisse[ereignisId] ?: return fehler(404, "Kein Ereignis $ereignisId", "UNBEKANNT")
        text(koerper, "clientRequestId")?.let { auftraege[it] }?.let { return Antwort(200, mitId(it)) }
        if (ereignis.status != "OPEN") return fehler(409, "Die Wartung ist schon abgeschlossen.", "ABGESCHLOSSEN")
        val id = "$art-" + UUID.randomUUID()
        ereignis.aufzeichnungen.computeIfAbsent(art) { CopyOnWriteArrayList() } += JsonObject(koerper + ("id" to JsonPrimitive(id)))
        if (art == "findings") befunde[id] = ereignis
        text(koerper, "clientRequestId")?.let { auftraege[it] = id }
        return Antwort(201, mitId(id))
    }

    private fun foto(befundId: String, a: HttpExchange): Antwort {
        val ereignis = befunde[befundId] ?: return fehler(404, "Kein Befund $befundId", "UNBEKANNT")
        val teile = multipart(a)
        val auftrag = teile["clientRequestId"]?.toString(Charsets.UTF_8)
        auftrag?.let { auftraege[it] }?.let { return Antwort(200, mitId(it)) }
        val datei = teile["file"] ?: return fehler(400, "Keine Datei", "UNGUELTIG")
        // A JPEG starts with FF D8.
        if (datei.size < 2 || datei[0] != 0xFF.toByte() || datei[1] != 0xD8.toByte()) return fehler(400, "Kein JPEG", "UNGUELTIG")
        ereignis.medien.computeIfAbsent(befundId) { CopyOnWriteArrayList() } += datei
        val id = "media-" + UUID.randomUUID()
        auftrag?.let { auftraege[it] = id }
        return Antwort(201, mitId(id))
    }

    private fun abschliessen(ereignisId: String): Antwort {
        val ereignis = ereignisse[ereignisId] ?: return fehler(404, "Kein Ereignis $ereignisId", "UNBEKANNT")
        synchronized(ereignis) {
            if (ereignis.status == "COMPLETED") return fehler(409, "Die Wartung ist schon abgeschlossen.", "ABGESCHLOSSEN")
            ereignis.status = "COMPLETED"
        }
        return stand(ereignisId)
    }

    private fun stand(ereignisId: String): Antwort {
        val e = ereignisse[ereignisId] ?: return fehler(404, "Kein Ereignis $ereignisId", "UNBEKANNT")
        return Antwort(200, buildJsonObject {
            put("id", e.id); put("status", e.status)
            put("deviceId", text(e.koerper, "deviceId")); put("eventType", text(e.koerper, "eventType"))
            put("aufzeichnungen", JsonObject(e.aufzeichnungen.mapValues { JsonArray(it.value) }))
            put("fotos", JsonObject(e.medien.mapValues { JsonPrimitive(it.value.size) }))
        })
    }

    // --- Hilfen ---

    private fun json(a: HttpExchange): JsonObject = Json.parseToJsonElement(a.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject

    /** The parts of a multipart/form-data body by name. */
    private fun multipart(a: HttpExchange): Map<String, ByteArray> {
        val grenze = "--" + a.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        // ISO-8859-1 keeps every byte as one character, so the file bytes come back unchanged.
        val text = a.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        return text.split(grenze).drop(1).filter { !it.startsWith("--") }.associate { teil ->
            val (kopf, inhalt) = teil.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
            Regex("name=\"([^\"]*)\"").find(kopf)!!.groupValues[1] to inhalt.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun text(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
    private fun mitId(id: String) = buildJsonObject { put("id", id) }
    private fun fehler(status: Int, meldung: String, code: String) =
        Antwort(status, buildJsonObject { put("error", meldung); put("code", code) })

    private fun gesperrtFehler() = fehler(401, "Dieses Gerät wurde gesperrt.", "GERAET_GESPERRT")

    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16)

    private companion object {
        val PASSWORT = "ralvivik".toCharArray()
    }
}

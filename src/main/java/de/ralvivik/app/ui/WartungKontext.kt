/*
 * Bundles one maintenance process (Vorgang) with its optional deployment JSON (einsatz), the
 * database, and the package and rule versions. It reads catalogue data out of that JSON: vehicle
 * stock, measuring points, measure types, optical test equipment and functional tests. It writes
 * every job through db.reiheEin with a fresh UUID key and both versions attached.
 * pruefeVollstaendigkeit reads the stored job bodies back, evaluates each electrical test run, and
 * hands everything to the rules' completeness check. When einsatz is null, every reader returns
 * null or an empty list.
 */
package de.ralvivik.app.ui

import com.dokar.quickjs.QuickJsInterruptedException
import de.ralvivik.app.daten.Datenbank
import de.ralvivik.app.daten.Fotoablage
import de.ralvivik.kern.pakete.ralvivikJson
import de.ralvivik.kern.regeln.ElektrocheckDaten
import de.ralvivik.kern.regeln.Regeln
import de.ralvivik.kern.regeln.Vollstaendigkeit
import de.ralvivik.kern.regeln.b
import de.ralvivik.kern.regeln.s
import de.ralvivik.kern.sync.METHODE_DATEI
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Kontext eines Wartungsvorgangs: der Vorgang, die Einsatzdaten, die Reihe, die Fotoablage und die Regeln.
 */
class WartungKontext(
    val vorgang: Datenbank.Vorgang,
    private val einsatz: JsonObject?,
    private val db: Datenbank,
    private val paketVersion: String?,
    private val regelVersion: String?,
    val regeln: Regeln?,
    val fotos: Fotoablage,
) {
    /** Elektrocheck-Daten des Geräts aus dem Einsatz. */
    val elektrocheck: ElektrocheckDaten? by lazy {
        // Lazy, so ElektrocheckDaten.aus runs at most once per context. Without einsatz the value
        // stays null, and pruefeVollstaendigkeit then records null for every electrical test run.
        einsatz?.let { ElektrocheckDaten.aus(it, vorgang.deviceId) }
    }

    /** Name des Fahrzeugs aus dem Lager des Einsatzes. */
    val fahrzeugName: String? by lazy {
        // Follows einsatz.lager.fahrzeug. If any level is missing or is not an object, the result
        // is null rather than an exception.
        val fahrzeug = (einsatz?.get("lager") as? JsonObject)?.get("fahrzeug") as? JsonObject
        fahrzeug?.let { s(it, "name") }
    }

    /** Lagerartikel des Fahrzeugs aus dem Einsatz. */
    data class Lagerartikel(
        val id: String,
        val nummer: String,
        val name: String,
        val einheit: String?,
        val bestand: Double,
    )

    /**
     * Lazy and read from the same lager.fahrzeug object as fahrzeugName, so the list is built once
     * and then shared.
     */
    val lagerartikel: List<Lagerartikel> by lazy {
        val fahrzeug = (einsatz?.get("lager") as? JsonObject)?.get("fahrzeug") as? JsonObject
            ?: return@lazy emptyList()
        val artikel = fahrzeug["artikel"] as? JsonArray ?: return@lazy emptyList()
        /**
         * Non-object entries and entries without an id are dropped. Missing articleNumber and name
         * become empty strings.
         */
        artikel.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = s(obj, "id") ?: return@mapNotNull null
            Lagerartikel(
                id,
                s(obj, "articleNumber").orEmpty(),
                s(obj, "name").orEmpty(),
                s(obj, "unit"),
                s(obj, "bestand")?.toDoubleOrNull() ?: 0.0,
            )
        }
    }

    /**
     * Trägt ein Foto als DATEI-Auftrag in die Reihe ein, bezogen auf den Befundauftrag.
     */
    fun reiheFotoEin(
        befundAuftrag: String,
        verweis: String,
    ) {
        // Each call creates a new key, so calling this twice for the same photo queues two jobs.
        val idempotencyKey = UUID.randomUUID().toString()
        // Both the path placeholder and the argument where reiheEin below passes vorgang.localId
        // use befundAuftrag here. For verweis "a1" the stored body names the file "befund-a1.jpg".
        db.reiheEin(
            idempotencyKey,
            METHODE_DATEI,
            "/api/findings/{{localId:$befundAuftrag}}/media",
            json(
                "verweis" to verweis,
                "mime" to "image/jpeg",
                "dateiname" to "befund-$verweis.jpg",
            ).toString(),
            befundAuftrag,
            paketVersion,
            regelVersion,
        )
    }

    /** Messpunkte des Geräts samt Positionen und Spektrum. */
    data class Position(val id: String, val name: String, val reihenfolge: Int)

    /**
     * One measurement item of the device. Its positions are already sorted by sequence.
     */
    data class Messpunkt(
        val definitionId: String,
        val spektrumId: String?,
        val name: String,
        val einheit: String?,
        val pflicht: Boolean,
        val positionen: List<Position>,
    )

    /**
     * Reads einsatz.messprofile[deviceId].items and is rebuilt on every call, unlike the lazy
     * properties above.
     */
    fun messpunkte(): List<Messpunkt> {
        val profil = einsatz?.get("messprofile") as? JsonObject
        val geraet = profil?.get(vorgang.deviceId) as? JsonObject ?: return emptyList()
        val items = geraet["items"] as? JsonArray ?: return emptyList()
        return items.mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val definition = item["measurementDefinition"] as? JsonObject
            // Only a missing measurementDefinitionId drops the item. A missing
            // measurementDefinition object just leaves the name part and the unit empty.
            val definitionId = s(item, "measurementDefinitionId") ?: return@mapNotNull null
            val spektrumId = s(item, "spectrumId")
            val spektrum = item["spectrum"] as? JsonObject
            val spektrumName = spektrum?.let { s(it, "label") }
            // Definition name "Druck" and spectrum label "Vorlauf" give "Druck · Vorlauf". With
            // only one of them present there is no separator, and with neither the name is empty.
            val name = listOfNotNull(definition?.let { s(it, "name") }, spektrumName).joinToString(" · ")
            val einheit = definition?.let { s(it, "unit") }
            val pflicht = b(item, "required")
            val positionen =
                (item["positions"] as? JsonArray)
                    ?.mapNotNull { p ->
                        val position = p as? JsonObject ?: return@mapNotNull null
                        val pid = s(position, "positionId") ?: return@mapNotNull null
                        val pname = (position["position"] as? JsonObject)?.let { s(it, "label") }.orEmpty()
                        // A missing or non-integer sequence counts as 0, so such positions sort
                        // first. sortedBy is stable, so positions with equal sequence keep their
                        // input order.
                        val reihenfolge = s(position, "sequence")?.toIntOrNull() ?: 0
                        Position(pid, pname, reihenfolge)
                    }?.sortedBy { it.reihenfolge }
                    .orEmpty()
            Messpunkt(definitionId, spektrumId, name, einheit, pflicht, positionen)
        }
    }

    /** Reparatur-/Maßnahmenarten aus dem Einsatz (id → Bezeichnung). */
    fun massnahmenarten(): List<Pair<String, String>> {
        val kataloge = einsatz?.get("kataloge") as? JsonObject ?: return emptyList()
        val arten = kataloge["reparaturarten"] as? JsonArray ?: return emptyList()
        return arten.mapNotNull { element ->
            val art = element as? JsonObject ?: return@mapNotNull null
            // An entry is kept only when b reports isArchived as false and usableAsMeasure as
            // true.
            if (b(art, "isArchived") || !b(art, "usableAsMeasure")) return@mapNotNull null
            val id = s(art, "id") ?: return@mapNotNull null
            // The display text falls back from label to code to an empty string.
            id to (s(art, "label") ?: s(art, "code").orEmpty())
        }
    }

    /** Optische Prüfmittel aus dem Einsatz (id → Anzeigename). */
    fun pruefmittelOptisch(): List<Pair<String, String>> {
        val kataloge = einsatz?.get("kataloge") as? JsonObject ?: return emptyList()
        val liste = kataloge["pruefmittelOptisch"] as? JsonArray ?: return emptyList()
        return liste.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = s(obj, "id") ?: return@mapNotNull null
            // Name "Endoskop" and serial "SN7" give "Endoskop · SN7". If either is absent, the
            // other stands alone.
            id to listOfNotNull(s(obj, "name"), s(obj, "serialNumber")).joinToString(" · ")
        }
    }

    /** Ersetzt den Platzhalter {ereignisId} durch den Verweis auf diesen Vorgang. */
    fun pfad(vorlage: String): String = vorlage.replace("{ereignisId}", "{{localId:${vorgang.localId}}}")

    /** Trägt einen Fachauftrag in die Reihe ein. Liefert den Schlüssel. */
    fun reiheEin(
        methode: String,
        pfadVorlage: String,
        koerper: JsonObject,
    ): String {
        // The key is returned so callers can match this job against what auftraege() later
        // reports.
        val idempotencyKey = UUID.randomUUID().toString()
        // The path goes through pfad, so "/x/{ereignisId}/y" with localId 42 becomes
        // "/x/{{localId:42}}/y". The job is also filed under vorgang.localId.
        db.reiheEin(
            idempotencyKey,
            methode,
            pfad(pfadVorlage),
            koerper.toString(),
            vorgang.localId,
            paketVersion,
            regelVersion,
        )
        return idempotencyKey
    }

    /** Funktionsprüfungen des Geräts (Verknüpfungssatz bevorzugt, Katalog als Fallback). */
    data class Pruefpunkt(val id: String, val name: String, val pflicht: Boolean)

    /**
     * The device's functionalTestItems win whenever at least one usable entry survives filtering.
     * Only an absent or fully filtered list falls back to the kataloge.funktionspruefungen
     * catalogue.
     */
    fun funktionspruefungen(): List<Pruefpunkt> {
        val profil = einsatz?.get("messprofile") as? JsonObject
        val geraet = profil?.get(vorgang.deviceId) as? JsonObject
        geraet?.let {
            val direkt = it["functionalTestItems"] as? JsonArray
            direkt?.mapNotNull { element ->
                val item = element as? JsonObject ?: return@mapNotNull null
                val def = item["functionalTestDefinition"] as? JsonObject ?: return@mapNotNull null
                if (b(def, "isArchived")) return@mapNotNull null
                // In the device list, id and name come from the nested definition, but the
                // required flag comes from the linking item.
                Pruefpunkt(s(def, "id") ?: return@mapNotNull null, s(def, "name").orEmpty(), b(item, "required"))
            }
        }?.takeIf { it.isNotEmpty() }?.let { return it }
        val kataloge = einsatz?.get("kataloge") as? JsonObject ?: return emptyList()
        val liste = kataloge["funktionspruefungen"] as? JsonArray ?: return emptyList()
        return liste.mapNotNull { element ->
            val def = element as? JsonObject ?: return@mapNotNull null
            if (b(def, "isArchived")) return@mapNotNull null
            // In the catalogue fallback, the required flag is read from the definition itself.
            Pruefpunkt(s(def, "id") ?: return@mapNotNull null, s(def, "name").orEmpty(), b(def, "required"))
        }
    }

    /**
     * Job states are looked up by this process's localId, the same key reiheEin files jobs under.
     */
    fun auftraege(): List<Datenbank.AuftragsStand> = db.auftraegeVon(vorgang.localId)

    /**
     * Retrying is delegated to the database for every job of this process's localId.
     */
    fun erneutVersuchen() {
        db.erneutVersuchen(vorgang.localId)
    }

    /** Vollständigkeitsstand des Vorgangs nach den Regeln; null, wenn keine Regeln vorliegen. */
    data class Pruefstand(val bereit: Boolean, val offen: List<String>, val vorlaeufig: Boolean)

    /**
     * Returns null without rules. Exceptions from r.vollstaendigkeit or from parsing its output
     * are not caught here, whereas each electrical check evaluation is wrapped in runCatching.
     */
    @Throws(QuickJsInterruptedException::class)
    suspend fun pruefeVollstaendigkeit(): Pruefstand? {
        val r = regeln ?: return null
        val auftraege =
            db
                .koerperVon(vorgang.localId)
                .mapNotNull { (art, body) ->
                    val koerper = runCatching { ralvivikJson.parseToJsonElement(body) as JsonObject }.getOrNull()
                    // The job type is reduced to its last path segment, e.g.
                    // "/api/electrical-test-runs" becomes "electrical-test-runs".
                    koerper?.let { Vollstaendigkeit.Auftrag(art = art.substringAfterLast('/'), koerper = it) }
                }
        /**
         * Holds one entry per electrical-test-runs job, in job order. An entry is null when
         * elektrocheck data is missing or the evaluation fails, so the list length always equals
         * the number of such jobs.
         */
        val elektrocheckErgebnisse: List<String?> =
            auftraege
                .filter { it.art == "electrical-test-runs" }
                .map { a ->
                    val daten = elektrocheck ?: return@map null
                    runCatching {
                        val eingabe = daten.bewertungsEingabeAus(a.koerper)
                        val ausgabe = r.elektrocheck(eingabe.toString())
                        s(ralvivikJson.parseToJsonElement(ausgabe) as JsonObject, "overallResult")
                    }.getOrNull()
                }
        val eingabe =
            Vollstaendigkeit.eingabe(
                einsatz,
                vorgang.deviceId,
                vorgang.eventType,
                auftraege,
                elektrocheckErgebnisse,
            )
        /**
         * The rules' output is parsed and cast without a guard, so invalid or non-object output
         * throws.
         */
        val ergebnis = ralvivikJson.parseToJsonElement(r.vollstaendigkeit(eingabe.toString())) as JsonObject
        /**
         * Collects the labels of missing items. Entries without a label are dropped, and a missing
         * "missing" array yields an empty list.
         */
        val offen =
            (ergebnis["missing"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let { fehlende -> s(fehlende, "label") } }
                ?: emptyList()
        return Pruefstand(
            bereit = b(ergebnis, "ready"),
            offen = offen,
            vorlaeufig = Vollstaendigkeit.vorlaeufig(einsatz, vorgang.deviceId),
        )
    }

    companion object {
        /**
         * Instant.toString gives an ISO-8601 timestamp in UTC with a trailing Z.
         */
        fun jetztIso(): String = Instant.now().toString()
    }
}

/** The rules package's [de.ralvivik.kern.regeln.s], in the two-argument form this package calls. */
internal fun s(o: JsonObject, k: String): String? = o.s(k)

/** The rules package's [de.ralvivik.kern.regeln.b], in the two-argument form this package calls. */
internal fun b(o: JsonObject, k: String): Boolean = o.b(k)

/** Baut ein JsonObject aus losen Paaren (`null` wird weggelassen). */
fun json(vararg paare: Pair<String, Any?>): JsonObject =
    JsonObject(paare.filter { it.second != null }.toMap().mapValues { wert(it.value) })

/**
 * Lists are converted recursively, so nested lists stay nested. json drops only top-level null
 * pairs, so a null inside a list still becomes JsonNull. Unknown types are stored as their
 * toString text.
 */
private fun wert(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { wert(it) })
    else -> JsonPrimitive(v.toString())
}

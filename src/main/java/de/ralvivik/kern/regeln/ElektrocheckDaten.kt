/*
 * Collects, from an assignment JSON object and a device id, the electrical configuration, the
 * limit values of the active QS-profile version, the exceptions for the device category and the
 * electrical instrument catalog. It turns these into JSON for evaluation and for saving. The
 * private constructor is reached only through `aus`, which returns null as soon as a required
 * piece is missing. Both evaluation-input methods end in `eingabe`, and `messungJson` gives
 * locally entered measurements the same shape in the evaluation input and in the save body.
 */
package de.ralvivik.kern.regeln

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Alles, was der Elektrocheck aus dem Einsatz braucht: die elektrische Konfiguration,
 * die Grenzwerte ihrer aktiven Version, die Ausnahmen der Gerätekategorie sowie die Prüfmittel.
 */
class ElektrocheckDaten private constructor(
    /** Id der elektrischen Konfiguration, an die die Messungen gebunden werden. */
    val konfigurationId: String,
    private val konfiguration: JsonObject,
    val grenzwerte: List<JsonObject>,
    private val ausnahmen: JsonArray,
    /** Prüfmittel aus dem Katalog-Paket (pruefmittelElektrisch), Namen mit Seriennr. kombiniert. */
    val pruefmittel: List<Pruefmittel>
) {
    /** Nur die als anwendbar markierten Grenzwerte. */
    val anwendbar: List<JsonObject> get() = grenzwerte.filter { it.b("applicable") }

    /** Ein Messwert zu einem Grenzwert; `groesserAls` markiert einen Wert „größer als“ statt exakt. */
    data class Messung(val grenzwert: JsonObject, val wert: Double?, val groesserAls: Boolean = false)

    /** Bewertungseingabe aus lokal erfassten Messungen. */
    fun bewertungsEingabe(messungen: List<Messung>, pruefmittelId: String?,
                          testPurpose: String = "RECURRENT_TEST"): JsonObject =
        eingabe(JsonArray(messungen.map { messungJson(it) }), pruefmittelId, testPurpose)

    /** Bewertungseingabe aus einem Endpunktkörper (measurements, instrumentId, testPurpose). */
    fun bewertungsEingabeAus(koerper: JsonObject): JsonObject {
        // A missing or non-array field becomes an empty array, so evaluation still runs. The
        // entries are passed through as received and are not reshaped by `messungJson`.
        val messungen = (koerper["measurements"] as? JsonArray) ?: JsonArray(emptyList())
        // An absent or non-primitive field gives null. `eingabe` then finds no instrument and
        // emits JsonNull for `pruefmittel`.
        val pruefmittelId = (koerper["instrumentId"] as? JsonPrimitive)?.content
        // `contentOrNull` makes an explicit JSON null fall back to RECURRENT_TEST, just like an
        // absent field.
        val testPurpose = (koerper["testPurpose"] as? JsonPrimitive)?.contentOrNull ?: "RECURRENT_TEST"
        return eingabe(messungen, pruefmittelId, testPurpose)
    }

    /**
     * `!!` throws if the limit lacks measurementDefinitionId, while the other three keys fall back
     * to JsonNull. For example, wert 10.0 with groesserAls true gives value 10.0 and
     * valueQualifier GREATER_THAN, and a null wert gives value JsonNull.
     */
    private fun messungJson(m: Messung): JsonObject = JsonObject(mapOf(
        "measurementDefinitionId" to m.grenzwert["measurementDefinitionId"]!!,
        "conditionId" to (m.grenzwert["conditionId"] ?: JsonNull),
        "measurementMethod" to (m.grenzwert["measurementMethod"] ?: JsonNull),
        "rpeMeasurementScope" to (m.grenzwert["rpeMeasurementScope"] ?: JsonNull),
        "value" to (m.wert?.let { JsonPrimitive(it) } ?: JsonNull),
        "valueQualifier" to JsonPrimitive(if (m.groesserAls) "GREATER_THAN" else "EXACT")
    ))

    private fun eingabe(messungen: JsonArray, pruefmittelId: String?, testPurpose: String): JsonObject {
        // A null id or an id not in the catalog leaves `roh` null.
        val roh = pruefmittel.firstOrNull { it.id == pruefmittelId }?.roh
        // Only these four keys are copied, and absent ones appear as JsonNull, so the key set
        // stays fixed.
        val konf = JsonObject(
            listOf("connectionType", "mainsPartFullyIncludedWhenDeenergized",
                   "additionalEarthPathsPresent", "standard")
                .associateWith { konfiguration[it] ?: JsonNull })
        // All limits are passed here, not just the `anwendbar` subset.
        return JsonObject(mapOf(
            "messungen" to messungen,
            "grenzwerte" to JsonArray(grenzwerte),
            "konfiguration" to konf,
            // Nur zwei Fähigkeiten des Prüfmittels; fehlende gelten als false.
            "pruefmittel" to (if (roh != null) JsonObject(mapOf(
                "supportsThreePhaseDifferentialMeasurement" to
                    (roh["supportsThreePhaseDifferentialMeasurement"] ?: JsonPrimitive(false)),
                "supportsAlternativeLeakageMeasurement" to
                    (roh["supportsAlternativeLeakageMeasurement"] ?: JsonPrimitive(false)))) else JsonNull),
            "ausnahmen" to ausnahmen,
            "testPurpose" to JsonPrimitive(testPurpose)
        ))
    }

    /** Körper zum Speichern der Messungen. */
    fun speicherKoerper(messungen: List<Messung>, pruefmittelId: String, testDateIso: String,
                        testPurpose: String = "RECURRENT_TEST"): JsonObject =
        JsonObject(mapOf(
            "electricalConfigId" to JsonPrimitive(konfigurationId),
            "instrumentId" to JsonPrimitive(pruefmittelId),
            "testDate" to JsonPrimitive(testDateIso),
            "testPurpose" to JsonPrimitive(testPurpose),
            "measurements" to JsonArray(messungen.map { messungJson(it) })
        ))

    /**
     * `roh` keeps the whole catalog entry so that `eingabe` can later read the capability flags
     * from it.
     */
    data class Pruefmittel(val id: String, val name: String, val roh: JsonObject)

    companion object {
        /**
         * Baut die Daten aus Einsatz und Gerät. Null, wenn eine benötigte Angabe
         * (Messprofil, Konfiguration, aktive Version, Grenzwerte) fehlt.
         */
        fun aus(einsatz: JsonObject, geraetId: String): ElektrocheckDaten? {
            // A missing or wrongly typed value anywhere along this chain yields null instead of
            // throwing.
            val profil = (einsatz["messprofile"] as? JsonObject)?.get(geraetId) as? JsonObject ?: return null
            val konfigurationsId = profil.s("electricalConfigId") ?: return null
            val elektrik = einsatz["elektrik"] as? JsonObject ?: return null
            // The hard `as JsonObject` cast throws ClassCastException on a non-object entry rather
            // than returning null. The same applies to the profile and version lists below.
            val konfiguration = (elektrik["konfigurationen"] as? JsonArray)?.map { it as JsonObject }
                ?.firstOrNull { it.s("id") == konfigurationsId } ?: return null
            // Erste als aktiv markierte Version des QS-Profils dieser Konfiguration.
            val version = ((elektrik["qsProfile"] as? JsonArray)?.map { it as JsonObject }
                ?.firstOrNull { it.s("electricalConfigId") == konfigurationsId }
                ?.get("versions") as? JsonArray)?.map { it as JsonObject }
                ?.firstOrNull { it.b("active") } ?: return null
            val versionsId = version.s("id") ?: return null
            // Limits are keyed by the active version's id, not by the configuration id.
            val grenzwerte = ((elektrik["grenzwerte"] as? JsonObject)?.get(versionsId) as? JsonArray)
                ?.map { it as JsonObject } ?: return null
            val geraeteTyp = profil.s("deviceCategoryId")
            // Exceptions are optional: a missing category or an absent entry gives an empty array
            // instead of aborting.
            val ausnahmen = geraeteTyp?.let {
                ((elektrik["ausnahmen"] as? JsonObject)?.get(it) as? JsonArray) } ?: JsonArray(emptyList())
            // A missing catalog gives an empty list. Entries that are not objects or that lack an
            // id are dropped.
            val pruefmittel = ((einsatz["kataloge"] as? JsonObject)?.get("pruefmittelElektrisch") as? JsonArray)
                ?.mapNotNull { p ->
                    val o = p as? JsonObject ?: return@mapNotNull null
                    val id = o.s("id") ?: return@mapNotNull null
                    // Name "X" with serial "7" gives "X · 7". If only one of them is present it
                    // stands alone, and if neither is, the name is an empty string.
                    Pruefmittel(id,
                        listOfNotNull(o.s("name"), o.s("serialNumber")).joinToString(" · "),
                        o)
                } ?: emptyList()
            return ElektrocheckDaten(konfigurationsId, konfiguration, grenzwerte, ausnahmen, pruefmittel)
        }
    }
}

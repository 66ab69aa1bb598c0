/*
 * Turns a raw deployment JSON node, a device id, an event type, a list of typed order bodies and
 * electrical run results into one JSON input object for a completeness check, and separately
 * reports whether the device still lacks a measurement profile. eingabe groups the orders by their
 * art string and reshapes each group into the event section. It reads the device's entry under
 * messprofile for the kategorie section, and the catalog definitions plus the device's assignments
 * for the functional-test section. Nothing is kept between calls: every result is rebuilt from its
 * arguments, and the obj helper turns any null value into JSON null.
 */
package de.ralvivik.kern.regeln

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Aufbau der Eingabe für die Vollständigkeitsprüfung. Navigiert direkt in JSON-Knoten statt in
 * einem typisierten Modell.
 */
object Vollstaendigkeit {

    /** Aufträge, die innerhalb der Eingabe landen. */
    data class Auftrag(val art: String, val koerper: JsonObject)

    // Ereignisarten mit aktiven Abschluss-/Sichtprüfungs-Gates.
    private val MIT_PRUEFUNG = setOf("MAINTENANCE_CHECK", "REPAIR", "MAINTENANCE")

    /** Legacy→V2-Abbildung. */
    private val V2: Map<String, String> = mapOf(
        "PASS" to "PASSED",
        "FAIL" to "FAILED",
        "INCOMPLETE" to "INCOMPLETE",
        "MANUAL_REVIEW" to "REVIEW_REQUIRED",
    )

    /**
     * Baut den Eingabeknoten aus rohem Einsatzknoten, Gerät, Ereignisart, Aufträgen und den
     * Ergebnissen der elektrischen Prüfläufe.
     */
    fun eingabe(
        einsatz: JsonObject?,
        geraetId: String,
        eventType: String,
        auftraege: List<Auftrag>,
        elektroErgebnisse: List<String?>,
    ): JsonObject {
        /**
         * A missing deployment, a missing messprofile key or a non-object value there all leave
         * geraet null, so every device-derived field below falls back to its default or to JSON
         * null.
         */
        val messprofile = einsatz?.get("messprofile") as? JsonObject
        val geraet = messprofile?.get(geraetId) as? JsonObject

        /**
         * Both the completion gate and the visual-inspection gate follow this single flag; for
         * example REPAIR turns both on, and any event type outside the set turns both off.
         */
        val pruefungAktiv = eventType in MIT_PRUEFUNG

        /**
         * Keeps the order of the auftraege list, which matters wherever only the last match is
         * used.
         */
        fun auftragsKoerperAlle(art: String): List<JsonObject> =
            auftraege.filter { it.art == art }.map { it.koerper }

        // Sichtprüfung.
        val sichtAuftrag = auftragsKoerperAlle("visual-inspection").lastOrNull()
        /**
         * Only the last visual-inspection order counts and earlier ones are ignored; any item that
         * is not a JSON object makes the cast throw instead of being skipped.
         */
        val sichtItems = (sichtAuftrag?.get("items") as? JsonArray)?.map { it as JsonObject } ?: emptyList()
        /**
         * An item whose result is FAIL gets a finding object with severity MANGEL and no repair
         * date; every other result, including a missing one, gets JSON null as its finding.
         */
        val sichtpruefungen = sichtItems.map { i ->
            val findungAnlegen = i.s("result") == "FAIL"
            obj(
                "itemCode" to i["itemCode"],
                "stepResult" to i["result"],
                "finding" to if (findungAnlegen) obj("repairedAt" to JsonNull, "severity" to JsonPrimitive("MANGEL")) else JsonNull,
            )
        }

        // Mängel: Findings-Aufträge + Mängel aus den Sicht-Items.
        val findings = auftragsKoerperAlle("findings").map { f ->
            obj(
                "severity" to (f["severity"] ?: JsonPrimitive("HINWEIS")),
                "isSevere" to (f["isSevere"] ?: JsonPrimitive(false)),
                "repairedAt" to JsonNull,
                "requiresElectricalRecheck" to JsonPrimitive(false),
                "requiresMeasurementRecheck" to JsonPrimitive(false),
            )
        } + sichtpruefungen.filter { it["finding"] is JsonObject }.map {
            // Each failed sight item therefore adds a further finding, fixed at MANGEL and not
            // severe, after all findings-order entries; with two findings orders and one failed
            // item the list holds three entries.
            obj(
                "severity" to JsonPrimitive("MANGEL"),
                "isSevere" to JsonPrimitive(false),
                "repairedAt" to JsonNull,
                "requiresElectricalRecheck" to JsonPrimitive(false),
                "requiresMeasurementRecheck" to JsonPrimitive(false),
            )
        }

        // Funktionstests.
        val funktionsErgebnisse: List<JsonObject> = auftragsKoerperAlle("functional-test-results").flatMap {
            (it["results"] as? JsonArray)?.map { r -> r as JsonObject } ?: emptyList()
        }

        // Messläufe: nur Definition, Spektrum und Positionen der Werte.
        val messungen = auftragsKoerperAlle("measurement-runs").map { r ->
            val werte = (r["values"] as? JsonArray) ?: emptyList()
            // Only positionId is kept from each value, so the measured numbers themselves never
            // reach the input; a missing spectrumId becomes JSON null, and a missing values array
            // yields an empty list.
            obj(
                "measurementDefinitionId" to r["measurementDefinitionId"],
                "spectrumId" to (r["spectrumId"] ?: JsonNull),
                "values" to JsonArray(werte.map { wert -> obj("positionId" to (wert as JsonObject)["positionId"]) }),
            )
        }

        // electricalTestRuns: Einträge mit Legacy- und abgebildetem V2-Ergebnis, ohne Ergebnis "PASS".
        val elektroLaeufe = elektroErgebnisse.map { r ->
            obj("overallResult" to JsonPrimitive(r ?: "PASS"), "overallResultV2" to JsonPrimitive(V2[r ?: "PASS"] ?: "PASSED"))
        }

        /**
         * Worked cases for the electricalTestRuns built just above: FAIL gives FAIL and FAILED,
         * MANUAL_REVIEW gives MANUAL_REVIEW and REVIEW_REQUIRED, a null result gives PASS and
         * PASSED, and an unknown string such as X keeps X while its V2 value falls back to PASSED.
         * The correction, reinspection and handover fields and measurementExceptions are fixed to
         * null or empty here.
         */
        val event = obj(
            "eventType" to JsonPrimitive(eventType),
            "completionGateActive" to JsonPrimitive(pruefungAktiv),
            "visualInspectionGateActive" to JsonPrimitive(pruefungAktiv),
            "correctsServiceEventId" to JsonNull,
            "reinspectionScope" to JsonNull,
            "reinspectsServiceEventId" to JsonNull,
            "maintenanceHandoverConfirmed" to JsonNull,
            "electricalTestRuns" to JsonArray(elektroLaeufe),
            "measurementRuns" to JsonArray(messungen),
            "functionalTestResults" to JsonArray(
                funktionsErgebnisse.map { obj("definitionId" to it["definitionId"]) },
            ),
            "visualInspectionResults" to JsonArray(sichtpruefungen),
            "findings" to JsonArray(findings),
            "measurementExceptions" to JsonArray(emptyList()),
            "measures" to JsonArray(
                auftragsKoerperAlle("measures").map {
                    // One entry is made per measures order; the order body itself is not read, so
                    // only the number of such orders shows up.
                    obj("measurementRecheckHandling" to JsonNull, "electricalRecheckHandling" to JsonNull)
                },
            ),
        )

        // Kategorie des Geräts.
        val konfigurationsId = geraet?.s("electricalConfigId")
        /**
         * The active-profile check needs both the device's electricalConfigId and the
         * elektrik.qsProfile array; if either is absent the flag stays false.
         */
        val elektroProfile = (einsatz?.get("elektrik") as? JsonObject)?.get("qsProfile") as? JsonArray
        /**
         * True only when some profile entry matches the device's configuration id and at least one
         * of its versions is marked active; the trailing == true turns a null from a missing array
         * into false.
         */
        val aktivesElektroProfil =
            konfigurationsId != null && elektroProfile?.any { p ->
                (p as JsonObject).s("electricalConfigId") == konfigurationsId &&
                    (p["versions"] as? JsonArray)?.any { v -> (v as JsonObject).b("active") } == true
            } == true
        /**
         * Stays null when the device has no items array, which makes messprofilVersion JSON null
         * rather than an empty item list.
         */
        val geraetItems = (geraet?.get("items") as? JsonArray)?.map { it as JsonObject }
        /**
         * measurementRequired is true unless the category's flag has exactly the content false; a
         * missing category, a missing flag or the string true all yield true.
         */
        val currentCategory = obj(
            "deviceCategoryId" to (geraet?.get("deviceCategoryId") ?: JsonNull),
            "measurementRequired" to JsonPrimitive(((geraet?.get("deviceCategory") as? JsonObject)?.get("measurementRequired") as? JsonPrimitive)?.content != "false"),
            "electricalConfigId" to if (konfigurationsId != null) JsonPrimitive(konfigurationsId) else JsonNull,
            "aktivesElektroProfil" to JsonPrimitive(aktivesElektroProfil),
            "messprofilVersion" to if (geraetItems != null) obj(
                "items" to JsonArray(
                    geraetItems.map { i ->
                        obj(
                            "id" to i["id"], "required" to (i["required"] ?: JsonPrimitive(false)),
                            "measurementDefinitionId" to i["measurementDefinitionId"],
                            "spectrumId" to (i["spectrumId"] ?: JsonNull),
                            "measurementDefinition" to obj("name" to ((i["measurementDefinition"] as? JsonObject)?.get("name") ?: JsonPrimitive(""))),
                            "spectrum" to ((i["spectrum"] as? JsonObject)?.let { obj("label" to (it["label"] ?: JsonPrimitive(""))) } ?: JsonNull),
                            "positions" to JsonArray(
                                ((i["positions"] as? JsonArray) ?: emptyList()).map { p ->
                                    val pp = p as JsonObject
                                    // A missing sequence defaults to 0 and a missing label to the
                                    // empty string; positions keep the order of the source array
                                    // and are not sorted by sequence.
                                    obj("positionId" to pp["positionId"], "sequence" to (pp["sequence"] ?: JsonPrimitive(0)),
                                        "position" to obj("label" to ((pp["position"] as? JsonObject)?.get("label") ?: JsonPrimitive(""))))
                                },
                            ),
                        )
                    },
                ),
            )
            else JsonNull,
        )

        // Funktionsprüfungen: Definitionen inkl. Archiv-Kennzeichen.
        val definitionen = (((einsatz?.get("kataloge") as? JsonObject)?.get("funktionspruefungen") as? JsonArray)
            ?.map { it as JsonObject } ?: emptyList()).map { d ->
            obj(
                "id" to d["id"], "name" to (d["name"] ?: JsonPrimitive("")),
                "required" to (d["required"] ?: JsonPrimitive(false)),
                "isArchived" to (d["isArchived"] ?: JsonPrimitive(false)),
            )
        }
        /**
         * Each assignment of a functional-test definition to the device keeps only the definition
         * id and required, which defaults to false.
         */
        val zuordnungen = ((geraet?.get("functionalTestItems") as? JsonArray)?.map { it as JsonObject } ?: emptyList()).map { f ->
            obj("functionalTestDefinitionId" to f["functionalTestDefinitionId"], "required" to (f["required"] ?: JsonPrimitive(false)))
        }

        /**
         * betreiberverweigerungen is the number of operator-refusals orders, for example 2 for two
         * such orders; funktionsErgebnisse carries one stepResult per flattened functional-test
         * result, in the same order as functionalTestResults in the event.
         */
        return obj(
            "event" to event,
            "kategorie" to currentCategory,
            "funktionspruefungen" to obj("definitionen" to JsonArray(definitionen), "kategorieZuordnungen" to JsonArray(zuordnungen)),
            "fehlgeschlageneKategorien" to JsonNull,
            "betreiberverweigerungen" to JsonPrimitive(auftragsKoerperAlle("operator-refusals").size),
            "messwertErgebnisse" to JsonArray(emptyList()),
            "funktionsErgebnisse" to JsonArray(funktionsErgebnisse.map { obj("stepResult" to (it["result"] ?: JsonNull)) }),
        )
    }

    /**
     * Vorläufig, solange für das Gerät im Einsatz noch kein Messprofil vorliegt.
     */
    fun vorlaeufig(einsatz: JsonObject?, geraetId: String): Boolean =
        (einsatz?.get("messprofile") as? JsonObject)?.get(geraetId) !is JsonObject

    // Fehlende Werte werden zu JSON-null.
    private fun obj(vararg paare: Pair<String, JsonElement?>): JsonObject =
        JsonObject(paare.associate { (schluessel, wert) -> schluessel to (wert ?: JsonNull) })
}

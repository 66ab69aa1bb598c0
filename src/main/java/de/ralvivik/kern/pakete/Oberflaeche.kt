package de.ralvivik.kern.pakete

import de.ralvivik.kern.signatur.Signaturpruefer
import kotlinx.serialization.Serializable

/**
 * Ein Oberflaechenpaket im Klartext, wie es nach dem Signaturpruefer vorliegt.
 */
@Serializable
data class Oberflaeche(
    val art: String,
    val schemaVersion: Int,
    val minAppVersion: String,
    val sprachen: List<String>,
    val design: Design,
    val wartung: Wartung,
    val rahmen: Map<String, Text>,
    /** Version des Pakets; muss zur Paketversion der Antwort passen. */
    val paketVersion: String,
) {
    /**
     * Returns the key itself when the entry or its text for that language is missing.
     */
    fun rahmenText(schluessel: String, sprache: String): String =
        rahmen[schluessel]?.fuer(sprache) ?: schluessel

    /** True, wenn diese App zu alt fuer die Oberflaeche ist. */
    fun brauchtNeuereApp(appVersion: String): Boolean =
        vergleicheVersion(appVersion, minAppVersion) < 0
}

const val OBERFLAECHE_SCHEMA_UNTERSTUETZT = 1

/** Prueft die Signatur und oeffnet ein Oberflaechenpaket. */
fun ladeOberflaeche(antwortJson: String, pruefer: Signaturpruefer): Oberflaeche {
    val antwort = ralvivikJson.decodeFromString(OberflaechenAntwort.serializer(), antwortJson)
    val dokument = pruefer.oeffneText(antwort.dokument)
    val oberflaeche = ralvivikJson.decodeFromString(Oberflaeche.serializer(), dokument)
    if (oberflaeche.art != "ralvivik-oberflaeche") {
        throw PaketFehler("Kein Oberflächenpaket: ${oberflaeche.art}")
    }
    // The signed document's version must equal the one in the outer answer, which is read before
    // any signature check.
    if (oberflaeche.paketVersion != antwort.paketVersion) {
        throw PaketFehler("Paketversion passt nicht zur Antwort")
    }
    // Only newer formats are rejected; older schema versions pass.
    if (oberflaeche.schemaVersion > OBERFLAECHE_SCHEMA_UNTERSTUETZT) {
        throw PaketFehler("Paketformat ${oberflaeche.schemaVersion} braucht eine neuere App")
    }
    return oberflaeche
}

/** Vergleicht zwei Versionen ("2.1") — negativ, wenn a aelter ist als b. */
fun vergleicheVersion(a: String, b: String): Int {
    // Non-numeric parts count as 0 and missing parts are padded with 0, so "2.1" equals "2.1.0"
    // and "2.10" is newer than "2.9".
    val ta = a.split('.').map { it.toIntOrNull() ?: 0 }
    val tb = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(ta.size, tb.size)) {
        val c = (ta.getOrElse(i) { 0 }).compareTo(tb.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

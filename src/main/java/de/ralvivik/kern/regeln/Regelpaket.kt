package de.ralvivik.kern.regeln

import de.ralvivik.kern.pakete.PaketFehler
import de.ralvivik.kern.pakete.ralvivikJson
import de.ralvivik.kern.signatur.Signaturpruefer
import java.security.MessageDigest

/**
 * Ein montiertes Regelpaket: sein Code und der Name des JS-Globals, unter dem seine
 * Funktionen hängen.
 */
class Regelpaket internal constructor(
    val regelVersion: String,
    val schnittstelle: Int,
    internal val globalName: String,
    internal val code: String,
)

/** Höchste Version der Regel-Schnittstelle, die diese App unterstützt. */
const val REGELPAKET_SCHNITTSTELLE_UNTERSTUETZT = 1

/**
 * Liest eine Regelpaket-Antwort des Servers und liefert das geprüfte
 * Regelpaket. Die Signatur wird hier geprüft.
 */
fun ladeRegelpaket(antwortJson: String, pruefer: Signaturpruefer): Regelpaket {
    // Only the dokument field is signed. The regelVersion of the outer answer is trusted only
    // after it is compared with the signed content below.
    val antwort = ralvivikJson.decodeFromString(
        RegelpaketAntwort.serializer(), antwortJson,
    )

    // Erst die geprüfte Signatur liefert den Inhalt.
    val inhalt = ralvivikJson.decodeFromString(
        RegelpaketInhalt.serializer(),
        pruefer.oeffneText(antwort.dokument),
    )

    if (inhalt.art != "ralvivik-regelpaket") {
        throw PaketFehler("Kein Regelpaket: ${inhalt.art}")
    }
    // Wenn der Inhalt einen anderen Stand meint als die Antwort
    // beschreibt, wurde etwas vertauscht.
    if (inhalt.regelVersion != antwort.regelVersion) {
        throw PaketFehler("Regelstand passt nicht zur Antwort")
    }

    // Der Stand sind die ersten 16 Hex-Zeichen des SHA-256 über den Code.
    val nachgerechnet = MessageDigest.getInstance("SHA-256")
        .digest(inhalt.code.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }.take(16)
    // The version is the first 8 digest bytes as 16 lowercase hex characters. Any change to the
    // code gives a different value, so a mismatch is rejected.
    if (nachgerechnet != inhalt.regelVersion) {
        throw PaketFehler("Regelstand passt nicht zum Code")
    }

    // Ein Paket gegen eine neuere Schnittstelle wird abgelehnt.
    if (inhalt.schnittstelle > REGELPAKET_SCHNITTSTELLE_UNTERSTUETZT) {
        throw PaketFehler("Regelpaket braucht eine neuere App")
    }

    // Der globale Name muss ein einfacher Bezeichner sein.
    if (!Regex("^[A-Za-z_][A-Za-z0-9_]*$").matches(inhalt.globalName)) {
        throw PaketFehler("Ungültiger globaler Name")
    }

    return Regelpaket(
        regelVersion = inhalt.regelVersion,
        schnittstelle = inhalt.schnittstelle,
        globalName = inhalt.globalName,
        code = inhalt.code,
    )
}

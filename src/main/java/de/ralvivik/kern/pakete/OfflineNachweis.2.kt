package de.ralvivik.kern.pakete

import de.ralvivik.kern.signatur.Signaturpruefer

/** Öffnet den signierten Offline-Nachweis mit dem Prüfer und stellt sicher,
 *  dass das Dokument tatsächlich ein Offline-Nachweis ist.
 */
fun ladeOfflineNachweis(dokument: String, pruefer: Signaturpruefer): OfflineNachweis {
    // Decoding only runs on text returned by the signature check.
    val text = pruefer.oeffneText(dokument)
    val nachweis = ralvivikJson.decodeFromString(OfflineNachweis.serializer(), text)
    // Rejects validly signed documents of any other kind.
    if (nachweis.art != "ralvivik-offline-nachweis") {
        throw PaketFehler("Kein Offline-Nachweis: ${nachweis.art}")
    }
    return nachweis
}

package de.ralvivik.kern.regeln

import com.dokar.quickjs.QuickJsInterruptedException

/**
 * Eine einsatzbereite Regelengine: ein Paket plus der Motor, der es ausführt.
 * Die Aufrufer übergeben die Eingabe als JSON und lesen ein JSON zurück.
 */
class Regeln(private val paket: Regelpaket, private val motor: JsMotor) {

    /**
     * Comes from the same package whose code both checks run, so it identifies the rules behind
     * every result.
     */
    val regelVersion: String
        get() = paket.regelVersion

    /** Der Elektrocheck. Gibt das Ausgabe-Objekt der Regeln als JSON zurück. */
    @Throws(QuickJsInterruptedException::class)
    suspend fun elektrocheck(eingabeJson: String): String =
        motor.rufe(paket.code, paket.globalName, "elektrocheck", eingabeJson)

    /** Der Vollständigkeits-Check. Gibt das Ausgabe-Objekt der Regeln als JSON zurück. */
    @Throws(QuickJsInterruptedException::class)
    suspend fun vollstaendigkeit(eingabeJson: String): String =
        motor.rufe(paket.code, paket.globalName, "vollstaendigkeit", eingabeJson)
}

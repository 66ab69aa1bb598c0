package de.ralvivik.kern.regeln

import com.dokar.quickjs.QuickJsInterruptedException

/**
 * Der Ausführungsweg für ein Regelpaket: ruft `funktion` am Global `globalName` des Codes
 * mit einem JSON-Argument auf und liefert das Ergebnis als JSON.
 */
interface JsMotor {
    /**
     * An interrupted QuickJS run surfaces as QuickJsInterruptedException, which Regeln passes
     * through unchanged.
     */
    @Throws(QuickJsInterruptedException::class)
    suspend fun rufe(code: String, globalName: String, funktion: String, argumentJson: String): String
}

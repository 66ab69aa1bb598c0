package de.ralvivik.app.regeln

import com.dokar.quickjs.evaluate
import com.dokar.quickjs.quickJs
import de.ralvivik.kern.regeln.JsMotor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Führt ein Regelpaket mit QuickJS aus, abseits des Hauptthreads: je Aufruf eine frische Laufzeit, die den Code auswertet und
 * `globalName.funktion(argument)` als JSON-Text zurückgibt.
 */
class QuickJsMotor : JsMotor {
    override suspend fun rufe(code: String, globalName: String, funktion: String, argumentJson: String): String =
        // JSON ist ein gültiger JS-Ausdruck, das Argument geht also unverändert hinein.
        withContext(Dispatchers.Default) {
            quickJs { evaluate<String>("$code\n;JSON.stringify($globalName.$funktion($argumentJson))") }
        }
}

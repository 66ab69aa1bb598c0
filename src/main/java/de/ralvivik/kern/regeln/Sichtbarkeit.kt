package de.ralvivik.kern.regeln

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Sichtbarkeitsprüfung für JSON-Regeln mit den Operatoren `==`, `!=`,
 * `!`, `and`, `or` und `in`.
 *
 * In `and` und `or` zählen unlesbare Teilregeln als wahr. Zahlen
 * gleichen über ihren Gleitkommawert ab.
 *
 * Eine unbekannte Form liefert null; der Aufrufer fällt dann auf
 * "sichtbar" zurück.
 */
object Sichtbarkeit {

    fun sichtbar(regel: JsonElement?, kontext: Map<String, Any>): Boolean {
        // A missing rule, a JSON null or an unreadable form all count as visible.
        if (regel == null || regel is JsonNull) return true
        return werte(regel, kontext) ?: true
    }

    /** null = eine Form, die hier nicht gelesen werden kann. */
    private fun werte(regel: JsonElement, k: Map<String, Any>): Boolean? {
        val objekt = regel as? JsonObject ?: return null
        // An object with several keys, such as {"==": …, "!": …}, cannot be read.
        if (objekt.size != 1) return null
        val (operator, arg) = objekt.entries.first()
        return when (operator) {
            "==" -> paar(arg, k)?.let { (a, b) -> gleich(a, b) }
            "!=" -> paar(arg, k)?.let { (a, b) -> !gleich(a, b) }
            "!" -> werte(arg, k)?.let { !it }
            "and" -> {
                val kinder = arg as? JsonArray ?: return null
                // Because of != false, an unreadable child never hides anything. An empty array is
                // true for and and false for or.
                kinder.all { werte(it, k) != false }
            }
            "or" -> {
                val kinder = arg as? JsonArray ?: return null
                kinder.any { werte(it, k) != false }
            }
            "in" -> {
                val a = arg as? JsonArray ?: return null
                val wert = variable(a.getOrNull(0), k)
                val liste = a.getOrNull(1) as? JsonArray ?: return null
                // A variable missing from the context gives null. That null then matches only list
                // entries that are JSON null.
                liste.any { gleich(wert, literal(it)) }
            }
            else -> null
        }
    }

    private fun paar(arg: JsonElement, k: Map<String, Any>): Pair<Any?, Any?>? {
        val a = arg as? JsonArray ?: return null
        if (a.size != 2) return null
        // The pair needs exactly two elements: the variable comes first and the literal second.
        return variable(a[0], k) to literal(a[1])
    }

    /** Nicht in der Kontext-Map → null. */
    private fun variable(e: JsonElement?, k: Map<String, Any>): Any? {
        val name = ((e as? JsonObject)?.get("var") as? JsonPrimitive)?.content ?: return null
        return k[name]
    }

    private fun literal(e: JsonElement?): Any? {
        val p = e as? JsonPrimitive ?: return null
        if (p.isString) return p.content
        // Numbers become Double, so JSON 3 matches an Int 3 from the context through gleich.
        return p.booleanOrNull ?: p.doubleOrNull
    }

    /** Zahlen gleichen über ihren Wert ab, alles andere über die Gleichheit. */
    private fun gleich(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
}

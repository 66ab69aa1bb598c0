/*
 * Lets kotlinx.serialization decode a JSON object as a Baustein subclass by reading its content
 * before decoding; the base class passes each element to selectDeserializer, which returns the
 * serializer to use.
 */
package de.ralvivik.kern.pakete

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Wählt den Deserialisierer je nach Feld "typ"; unbekannte oder fehlende
 * Typen gehen an [UnbekanntSerializer].
 */
object BausteinSerializer
    : JsonContentPolymorphicSerializer<Baustein>(Baustein::class) {

    override fun selectDeserializer(element: JsonElement): KSerializer<out Baustein> {
        // jsonObject throws if the element is not a JSON object, and jsonPrimitive throws if "typ"
        // holds an object or array. A JSON null here gives the content "null", which reaches the
        // else branch.
        val typ = element.jsonObject["typ"]?.jsonPrimitive?.content
        // Matching is exact and case-sensitive: "befunde" selects Befunde, while "Befunde" falls
        // through to UnbekanntSerializer.
        return when (typ) {
            "hinweis" -> Baustein.Hinweis.serializer()
            "messlaeufe" -> Baustein.Messlaeufe.serializer()
            "massnahmen" -> Baustein.Massnahmen.serializer()
            "unterschrift" -> Baustein.Unterschrift.serializer()
            "betriebsstunden" -> Baustein.Betriebsstunden.serializer()
            "speichern" -> Baustein.Speichern.serializer()
            "sichtpruefung" -> Baustein.Sichtpruefung.serializer()
            "textfeld" -> Baustein.Textfeld.serializer()
            "befunde" -> Baustein.Befunde.serializer()
            "betreiberinfo" -> Baustein.Betreiberinfo.serializer()
            "funktionspruefungen" -> Baustein.Funktionspruefungen.serializer()
            "elektrocheck" -> Baustein.Elektrocheck.serializer()
            else -> UnbekanntSerializer
        }
    }
}

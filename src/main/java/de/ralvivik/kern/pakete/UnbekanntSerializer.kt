/*
 * Reads any JSON object into Baustein.Unbekannt, keeping it whole so serializing writes it back.
 */
package de.ralvivik.kern.pakete

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Baut den Unbekannt-Baustein aus dem rohen Inhalt des Objekts. */
internal object UnbekanntSerializer : KSerializer<Baustein.Unbekannt> {
    /**
     * The borrowed descriptor ties this serializer to JSON formats.
     */
    override val descriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): Baustein.Unbekannt {
        val obj = JsonObject.serializer().deserialize(decoder)
        // A missing typ becomes "?"; a non-primitive typ throws in jsonPrimitive.
        return Baustein.Unbekannt(
            typ = obj["typ"]?.jsonPrimitive?.content ?: "?",
            roh = obj,
            wenn = obj["wenn"],
        )
    }

    override fun serialize(encoder: Encoder, value: Baustein.Unbekannt) {
        // Writes roh alone; typ and wenn are not written separately.
        JsonObject.serializer().serialize(encoder, value.roh)
    }
}

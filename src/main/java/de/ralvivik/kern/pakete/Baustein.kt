package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Ein Baustein eines Pakets. Die (De-)Serialisierung des Interfaces
 * uebernimmt [BausteinSerializer].
 *
 * [wenn] traegt die optionale Bedingung des Bausteins ungeparst als
 * [JsonElement] durch.
 */
@Serializable(with = BausteinSerializer::class)
sealed interface Baustein {
    /**
     * Each variant below overrides this with a default of null, so a missing condition reads as
     * null; as a data class property it also counts in equals and hashCode.
     */
    val wenn: JsonElement?

    @Serializable
    data class Hinweis(
        val text: Text,
        val ton: String,
        override val wenn: JsonElement? = null,
    ) : Baustein

    /**
     * Like Betriebsstunden, Funktionspruefungen, Massnahmen and Messlaeufe, this variant holds
     * nothing but wenn, so two instances are equal exactly when their conditions are equal.
     */
    @Serializable
    data class Betreiberinfo(
        override val wenn: JsonElement? = null,
    ) : Baustein

    /**
     * Only wenn has a default, so with this class's generated serializer feld, titel, mehrzeilig
     * and pflicht must all be present when decoding.
     */
    @Serializable
    data class Textfeld(
        val feld: String,
        val titel: Text,
        val mehrzeilig: Boolean,
        val pflicht: Boolean,
        override val wenn: JsonElement? = null,
    ) : Baustein

    @Serializable
    data class Betriebsstunden(
        override val wenn: JsonElement? = null,
    ) : Baustein

    @Serializable
    data class Funktionspruefungen(
        override val wenn: JsonElement? = null,
    ) : Baustein

    @Serializable
    data class Befunde(
        val fotos: Boolean,
        val galerie: Boolean,
        override val wenn: JsonElement? = null,
    ) : Baustein

    /**
     * Both lists may be empty, and nothing in this type ties entries of punkte to entries of
     * vermerkPflichtBei.
     */
    @Serializable
    data class Sichtpruefung(
        val punkte: List<SichtPunkt>,
        val vermerkPflichtBei: List<String>,
        val aktion: Aktion,
        override val wenn: JsonElement? = null,
    ) : Baustein

    @Serializable
    data class Elektrocheck(
        val fotos: Boolean,
        override val wenn: JsonElement? = null,
    ) : Baustein

    /**
     * felder holds plain strings, and nothing in this type checks them against the feld values of
     * Textfeld or Unterschrift.
     */
    @Serializable
    data class Speichern(
        val titel: Text,
        val aktion: Aktion,
        val felder: List<String>,
        override val wenn: JsonElement? = null,
    ) : Baustein

    @Serializable
    data class Massnahmen(
        override val wenn: JsonElement? = null,
    ) : Baustein

    @Serializable
    data class Messlaeufe(
        override val wenn: JsonElement? = null,
    ) : Baustein

    /**
     * Unterschrift has the same feld and titel pair as Textfeld, without its two flags.
     */
    @Serializable
    data class Unterschrift(
        val feld: String,
        val titel: Text,
        override val wenn: JsonElement? = null,
    ) : Baustein

    /**
     * Auffangform fuer einen Baustein mit unbekanntem [typ]; [roh] haelt
     * das rohe JSON-Objekt des Bausteins.
     */
    @Serializable
    data class Unbekannt(
        val typ: String,
        val roh: JsonObject,
        override val wenn: JsonElement? = null,
    ) : Baustein
}

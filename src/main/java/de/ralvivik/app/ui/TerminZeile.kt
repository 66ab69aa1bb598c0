package de.ralvivik.app.ui

/** Ein Termin in der Übersicht mit Kunde und seinen Geräten. */
data class TerminZeile(
    val id: String,
    val zeitraum: String,
    val typ: String,
    val kunde: String,
    val geraete: List<GeraetZeile>,
)

/** Ein Gerät eines Termins mit seiner Beschreibung (Artikel · Seriennummer). */
data class GeraetZeile(val id: String, val beschreibung: String)

package de.ralvivik.app.ui

/** Ein Termin in der Übersicht mit Kunde und seinen Geräten. */
data class TerminZeile(
    val id: String,
    val beginn: String,
    val typ: String,
    val kunde: String,
    val geraete: List<GeraetZeile>,
)

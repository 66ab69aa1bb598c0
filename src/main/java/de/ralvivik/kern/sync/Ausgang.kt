package de.ralvivik.kern.sync

/**
 * Ergebnis eines Sendeversuchs: erfolgreich, anmelden nötig, Abschluss prüfen,
 * sonst später erneut oder fehlgeschlagen.
 */
enum class Ausgang { UEBERTRAGEN, ANMELDUNG_NOETIG, ABSCHLUSS_PRUEFEN, SPAETER, FEHLGESCHLAGEN }

package de.ralvivik.kern.pakete

/** Fehler beim Laden oder Prüfen eines Pakets. */
class PaketFehler(meldung: String) : Exception(meldung)

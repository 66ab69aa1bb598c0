package de.ralvivik.kern.api

/** Speichert Zugangs- und Erneuerungstoken. */
interface TokenSpeicher {
    /**
     * Both tokens are nullable, so callers must handle a missing value.
     */
    var zugangstoken: String?
    var erneuerungstoken: String?

    fun loesche()
}

package de.ralvivik.kern.api

/** Speichert Zugangs- und Erneuerungstoken. */
public interface TokenSpeicher {
    /**
     * Both tokens are nullable, so callers must handle a missing value.
     */
    public var zugangstoken: String?
    public var erneuerungstoken: String?

    public fun loesche()
}

package de.ralvivik.kern.api

/** Ergebnis eines Abrufs: neuer Body mit ETag oder unveraendert. */
sealed interface Abruf {
    /**
     * etag is nullable, so new content can arrive without one.
     */
    data class Neu(val etag: String?, val body: String) : Abruf
    data object Unveraendert : Abruf
}

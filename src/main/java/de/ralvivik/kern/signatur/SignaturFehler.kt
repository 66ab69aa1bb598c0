/*
 * Exception thrown by Signaturpruefer for bad keys, encodings or signatures.
 */
package de.ralvivik.kern.signatur

class SignaturFehler(meldung: String) : Exception(meldung)

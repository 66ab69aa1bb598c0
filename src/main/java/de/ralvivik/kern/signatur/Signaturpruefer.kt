/*
 * Decodes the public key once at construction, so a bad key fails early. Each oeffne call then
 * splits a document at its dot, decodes both halves and verifies the signature over the decoded
 * payload bytes before returning them. oeffneText reads that payload as UTF-8.
 */
package de.ralvivik.kern.signatur

import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException
import java.util.Base64

/**
 * Öffnet signierte Dokumente der Form `Nutzdaten.Signatur` (beides
 * Base64url) und prüft die Ed25519-Signatur gegen den öffentlichen
 * Schlüssel.
 */
class Signaturpruefer(oeffentlicherSchluesselBase64: String) {

    private val pruefung: Ed25519Verify

    init {
        val roh = try {
            Base64.getDecoder().decode(oeffentlicherSchluesselBase64.trim())
        } catch (e: IllegalArgumentException) {
            throw SignaturFehler("Signaturschlüssel ist kein Base64")
        }
        // Ed25519 public keys are exactly 32 bytes, so a wrong length fails here rather than at
        // each verification.
        if (roh.size != 32) {
            throw SignaturFehler("Signaturschlüssel hat ${roh.size} statt 32 Byte")
        }
        pruefung = Ed25519Verify(roh)
    }

    @Throws(SignaturFehler::class)
    fun oeffne(dokument: String): ByteArray {
        // Splitting on every dot means a document with no dot, or with more than one, is rejected
        // below.
        val teile = dokument.trim().split('.')
        if (teile.size != 2) {
            throw SignaturFehler("Dokument hat nicht genau zwei Teile")
        }
        // The key uses the plain Base64 alphabet, but both document halves use the URL-safe one.
        val dekoder = Base64.getUrlDecoder()
        val payload = try {
            dekoder.decode(teile[0])
        } catch (e: IllegalArgumentException) {
            throw SignaturFehler("Dokument ist kein Base64url")
        }
        val signatur = try {
            dekoder.decode(teile[1])
        } catch (e: IllegalArgumentException) {
            throw SignaturFehler("Dokument ist kein Base64url")
        }
        try {
            pruefung.verify(signatur, payload)
        } catch (e: GeneralSecurityException) {
            throw SignaturFehler("Signatur ungültig")
        }
        // Reached only when verify did not throw, so the payload is returned only after its
        // signature checks out.
        return payload
    }

    @Throws(SignaturFehler::class)
    fun oeffneText(dokument: String): String =
        oeffne(dokument).toString(Charsets.UTF_8)
}

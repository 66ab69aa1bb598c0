/*
 * Login outcome as a sealed type, so a when over it must handle all three cases.
 */
package de.ralvivik.kern.api

sealed interface Anmeldeergebnis {
    data class Erfolg(val sitzung: Sitzung) : Anmeldeergebnis

    /** Die Anmeldung verlangt zusaetzlich einen Code. */
    data object MfaErforderlich : Anmeldeergebnis

    /**
     * Rejection keeps the status, a message and an optional error code.
     */
    data class Abgelehnt(val status: Int, val meldung: String, val code: String?) : Anmeldeergebnis
}

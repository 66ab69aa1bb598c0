package de.ralvivik.kern.api

/**
 * Reaktion auf Sitzungsereignisse, die die HTTP-Schicht selbst nicht auflösen kann.
 */
interface Sitzungsereignisse {
    /** Eine erneute Anmeldung ist nötig. */
    fun anmeldungNoetig()

    /** Das Gerät ist gesperrt. */
    fun geraetGesperrt()
}

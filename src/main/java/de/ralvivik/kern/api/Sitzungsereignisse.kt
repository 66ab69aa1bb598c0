package de.ralvivik.kern.api

/**
 * Reaktion auf Sitzungsereignisse, die die HTTP-Schicht selbst nicht auflösen kann.
 */
public interface Sitzungsereignisse {
    /** Eine erneute Anmeldung ist nötig. */
    public fun anmeldungNoetig()

    /** Das Gerät ist gesperrt. */
    public fun geraetGesperrt()
}

package de.ralvivik.kern.regeln

/**
 * Ein montiertes Regelpaket: sein Code und der Name des JS-Globals, unter dem seine
 * Funktionen hängen.
 */
class Regelpaket internal constructor(
    val regelVersion: String,
    val schnittstelle: Int,
    internal val globalName: String,
    internal val code: String,
) {
}

package de.ralvivik.kern.sync

/**
 * Reiner Entscheidungskern des Outbox-Workers, ohne Netz, Scheduler und Datenhaltung.
 */
object Outbox {
    /** Hinweis, wenn für das Gerät schon ein Wartungs-Entwurf offen ist. */
    const val OFFENER_ENTWURF =
        "In Ralvivik ist für dieses Gerät schon eine Wartung offen. Diese im Web abschließen " +
        "oder abbrechen, dann hier „Erneut senden“."

    // Platzhalter-Form "{{localId:<id>}}"
    private val PLATZHALTER = Regex("\\{\\{localId:([^}]+)\\}\\}")
    private const val ERSTE_WARTEZEIT_MS: Long = 2_000
    private const val HOECHSTE_WARTEZEIT_MS: Long = 5 * 60_000

    /** Ist der Eintrag ein POST, der ein neues Service-Ereignis anlegt? */
    fun istAnlegen(methode: String, pfad: String): Boolean =
        methode == "POST" && pfad == "/api/service-events"

    /** Schliesst der Pfad einen Wartungs-Entwurf ab? */
    fun istAbschluss(pfad: String): Boolean = pfad.endsWith("/complete")

    /** HTTP-Status (null = keine Antwort) -> Ausgang des Sendeversuchs. */
    fun entscheide(status: Int?, istAbschluss: Boolean): Ausgang = when {
        status == null -> Ausgang.SPAETER
        status in 200..299 -> Ausgang.UEBERTRAGEN
        status == 401 -> Ausgang.ANMELDUNG_NOETIG
        // A 409 only means "check completion" on a completion path; elsewhere it falls through to
        // FEHLGESCHLAGEN.
        status == 409 && istAbschluss -> Ausgang.ABSCHLUSS_PRUEFEN
        status == 429 || status >= 500 -> Ausgang.SPAETER
        else -> Ausgang.FEHLGESCHLAGEN
    }

    /**
     * Wartezeit bis zum naechsten Versuch: exponentiell (2 s -> max 5 min),
     * ohne Zufallsjitter. [versuche] = bisherige Fehlversuche.
     */
    fun wartezeitMs(versuche: Int): Long {
        // Zero or negative counts send immediately.
        if (versuche <= 0) return 0
        // Caps the shift at 20 so a large count cannot overflow or wrap the Long shift; the
        // minimum then clamps. Example: 1 -> 2 s, 8 -> 256 s, 9 -> 512 s capped to 300 s.
        return minOf(HOECHSTE_WARTEZEIT_MS, ERSTE_WARTEZEIT_MS shl minOf(versuche - 1, 20))
    }

    /**
     * Loest "{{localId:<id>}}" im Pfad gegen [aufgeloest] auf. null = irgendein
     * Platzhalter ungemappt. Mehrere Platzhalter sind erlaubt.
     */
    fun loesePfad(vorlage: String, aufgeloest: Map<String, String>): String? {
        var fehlt = false
        val pfad = PLATZHALTER.replace(vorlage) { treffer ->
            val wert = aufgeloest[treffer.groupValues[1]]
            if (wert == null) {
                fehlt = true
                // Leaves the match unchanged; the whole result becomes null anyway.
                treffer.value
            } else {
                wert
            }
        }
        return if (fehlt) null else pfad
    }
}

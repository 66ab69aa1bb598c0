package de.ralvivik.kern.sync

import java.io.IOException

/** Ablage der Outbox-Einträge, aus der der [OutboxSender] liest und in die er die Ergebnisse schreibt. */
interface OutboxSpeicher {
    /** Bekannte Servernummern, nach lokaler Kennung. */
    fun aufgeloest(): Map<String, String>

    /** Bilddaten zu einem Dateiverweis; null, wenn die Datei fehlt. */
    @Throws(IOException::class)
    fun datei(verweis: String): ByteArray? = null

    /** Die Datei zum Verweis wurde übertragen und wird nicht mehr gebraucht. */
    fun dateiErledigt(verweis: String) {}

    /** Die Einträge, die zum Zeitpunkt [jetzt] an der Reihe sind. */
    fun faellige(jetzt: Long): List<OutboxEintrag>

    /**
     * Records a final failure together with the reason text.
     */
    fun fehlgeschlagen(localId: String, grund: String)

    /**
     * naechsterVersuch is an absolute time in milliseconds from the sender's clock.
     */
    fun spaeter(localId: String, versuche: Int, naechsterVersuch: Long, grund: String)

    /**
     * serverId is null when the response carried no id.
     */
    fun uebertragen(localId: String, serverId: String?)
}

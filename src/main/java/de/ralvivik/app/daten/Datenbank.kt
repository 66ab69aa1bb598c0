/*
 * Keeps the app's local data in an SQLCipher database opened with the key passed to the
 * constructor: downloaded packages by type, form drafts per (vorgang, schritt), opened cases
 * (vorgaenge) and an outbox of pending server requests. As the OutboxSpeicher, it lets the sync
 * side fetch due entries with faellige and report each outcome through uebertragen, spaeter or
 * fehlgeschlagen. An outbox row starts as 'wartet' and ends as 'uebertragen' or 'fehlgeschlagen',
 * and erneutVersuchen can set a failed row back to 'wartet'. beginneVorgang uses one localId for
 * both the case row and its opening outbox entry, so later entries can point to it through
 * abhaengigVon. Photo bytes are handled by Fotoablage.
 */
package de.ralvivik.app.daten

import android.content.ContentValues
import android.content.Context
import de.ralvivik.kern.sync.OutboxEintrag
import de.ralvivik.kern.sync.OutboxSpeicher
import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteOpenHelper

/**
 * Verschlüsselter lokaler Speicher (SQLCipher). Inhalte: geladene Pakete, die Outbox,
 * Entwürfe des Servicebogens und Vorgänge. Fotos liegen nicht hier, sondern in der Fotoablage.
 */
class Datenbank(
    context: Context,
    schluessel: ByteArray,
    private val fotos: Fotoablage,
) : SQLiteOpenHelper(context, "ralvivik.db", schluessel, null, VERSION, 0, null, null, false),
    OutboxSpeicher {

    override fun onCreate(db: SQLiteDatabase) {
        // art is the primary key, so there is one row per package type, and speicherePaket
        // replaces it.
        db.execSQL("CREATE TABLE pakete (art TEXT PRIMARY KEY, version TEXT, json TEXT NOT NULL, geladenAm INTEGER NOT NULL)")
        // abhaengigVon holds another entry's localId. The defaults of 0 for versuche and
        // naechsterVersuch make a new entry due at once in faellige.
        db.execSQL(
            """CREATE TABLE outbox (
                localId TEXT PRIMARY KEY, methode TEXT NOT NULL, pfadVorlage TEXT NOT NULL, koerper TEXT,
                abhaengigVon TEXT, status TEXT NOT NULL, serverId TEXT, versuche INTEGER NOT NULL DEFAULT 0,
                naechsterVersuch INTEGER NOT NULL DEFAULT 0, letzterFehler TEXT, angelegtAm INTEGER NOT NULL,
                paketVersion TEXT, regelVersion TEXT)""",
        )
        // The composite key allows one draft per vorgang and schritt, and speichereEntwurf
        // replaces it.
        db.execSQL("CREATE TABLE entwuerfe (vorgang TEXT NOT NULL, schritt TEXT NOT NULL, json TEXT NOT NULL, geaendertAm INTEGER NOT NULL, PRIMARY KEY (vorgang, schritt))")
        // A fresh install gets the vorgaenge table here, so onUpgrade never needs to run for it.
        erstelleVorgaenge(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, alt: Int, neu: Int) {
        // Coming from version 1, only vorgaenge is added and the existing tables keep their data.
        // IF NOT EXISTS makes a repeated call harmless.
        if (alt < 2) erstelleVorgaenge(db)
    }

    companion object {
        /**
         * This is passed to SQLiteOpenHelper. Raising it makes onUpgrade run with the old number
         * as alt.
         */
        const val VERSION = 2

        init {
            // Native SQLCipher-Bibliothek vor der ersten Nutzung laden
            System.loadLibrary("sqlcipher")
        }
    }

    /** Vorgangstabelle — Grundlage der Fortsetzung offener Vorgänge; seit Schema-Version 2 vorhanden. */
    private fun erstelleVorgaenge(db: SQLiteDatabase) {
        // A null abgeschlossenAm marks a case as open, and offenerVorgang selects on exactly that.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS vorgaenge (
                localId TEXT PRIMARY KEY, terminId TEXT, deviceId TEXT NOT NULL, geraetName TEXT, kunde TEXT,
                eventType TEXT NOT NULL, angelegtAm INTEGER NOT NULL, abgeschlossenAm INTEGER)""",
        )
    }

    // --- Pakete ---

    /** Speichert (oder ersetzt) ein Paket. */
    fun speicherePaket(art: String, version: String?, json: String) {
        // CONFLICT_REPLACE overwrites an existing row for the same art, which also refreshes
        // geladenAm.
        writableDatabase.insertWithOnConflict(
            "pakete", null,
            ContentValues().apply {
                put("art", art); put("version", version); put("json", json); put("geladenAm", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * geladenAm is the epoch-millisecond time at which speicherePaket stored the row.
     */
    data class GespeichertesPaket(val version: String?, val json: String, val geladenAm: Long)

    /**
     * Returns at most one row because art is the key, and null if that type was never stored.
     */
    fun lesePaket(art: String): GespeichertesPaket? = readableDatabase.rawQuery(
        "SELECT version, json, geladenAm FROM pakete WHERE art = ?", arrayOf(art),
    ).use { c -> if (c.moveToFirst()) GespeichertesPaket(c.getString(0), c.getString(1), c.getLong(2)) else null }

    // --- Entwürfe (wachsender Servicebogen je Vorgang/Schritt) ---

    fun speichereEntwurf(vorgang: String, schritt: String, json: String) {
        // Storing the same vorgang and schritt again replaces the JSON and refreshes geaendertAm.
        writableDatabase.insertWithOnConflict(
            "entwuerfe", null,
            ContentValues().apply {
                put("vorgang", vorgang); put("schritt", schritt); put("json", json); put("geaendertAm", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns null when no draft exists for this pair.
     */
    fun leseEntwurf(vorgang: String, schritt: String): String? = readableDatabase.rawQuery(
        "SELECT json FROM entwuerfe WHERE vorgang = ? AND schritt = ?", arrayOf(vorgang, schritt),
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /** Anzahl der noch nicht übertragenen Outbox-Aufträge je Status. */
    fun outboxStand(): Map<String, Int> = readableDatabase.rawQuery(
        "SELECT status, COUNT(*) FROM outbox WHERE status != 'uebertragen' GROUP BY status", arrayOf(),
    ).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) } }

    /** Löscht alle Inhalte, die Fotos ebenso. */
    fun leere() {
        // A delete with a null where clause removes every row but keeps the tables. The photos are
        // cleared after the four tables.
        writableDatabase.delete("pakete", null, null)
        writableDatabase.delete("outbox", null, null)
        writableDatabase.delete("entwuerfe", null, null)
        writableDatabase.delete("vorgaenge", null, null)
        fotos.leere()
    }

    // --- Vorgänge (Werkstatthistorie + Fortsetzung) ---

    /** Ein angelegter Einsatz. terminId null = Einsatz ohne Termin; geraetName und kunde sind
     *  leer, wenn nichts gespeichert ist. */
    data class Vorgang(
        val localId: String,
        val terminId: String?,
        val deviceId: String,
        val geraetName: String,
        val kunde: String,
        val eventType: String,
        val abgeschlossenAm: Long?,
    )

    /** Offener Vorgang eines Termins/Geräts (nicht abgeschlossen) — Grundlage der Fortsetzung. */
    fun offenerVorgang(terminId: String?, deviceId: String): Vorgang? = readableDatabase.rawQuery(
        "SELECT localId, terminId, deviceId, geraetName, kunde, eventType, abgeschlossenAm FROM vorgaenge " +
            "WHERE deviceId = ? AND IFNULL(terminId,'') = ? AND abgeschlossenAm IS NULL",
        arrayOf(deviceId, terminId ?: ""),
    ).use { c ->
        if (c.moveToFirst()) Vorgang(
            c.getString(0), c.getString(1), c.getString(2), c.getString(3) ?: "", c.getString(4) ?: "",
            c.getString(5), null,
        ) else null
    }

    /**
     * Unlike offenerVorgang, this reads abgeschlossenAm, and isNull keeps an open case null
     * instead of a number. A null geraetName or kunde becomes "".
     */
    fun vorgang(localId: String): Vorgang? = readableDatabase.rawQuery(
        "SELECT localId, terminId, deviceId, geraetName, kunde, eventType, abgeschlossenAm FROM vorgaenge WHERE localId = ?",
        arrayOf(localId),
    ).use { c ->
        if (c.moveToFirst()) Vorgang(
            c.getString(0), c.getString(1), c.getString(2), c.getString(3) ?: "", c.getString(4) ?: "",
            c.getString(5), if (c.isNull(6)) null else c.getLong(6),
        ) else null
    }

    /** Legt einen Vorgang an und reiht zugleich die Eröffnungsmeldung (POST /api/service-events)
     *  in der Outbox ein — beides in einer Transaktion. */
    fun beginneVorgang(
        terminId: String?, deviceId: String, geraetName: String, kunde: String,
        eventType: String, eventDateIso: String,
    ): Vorgang {
        // This UUID is both the vorgaenge key and the outbox localId, so auftraegeVon and
        // erneutVersuchen with this id find the opening entry and its dependents.
        val localId = UUID.randomUUID().toString()
        // reiheEin calls writableDatabase again and gets this open database, so its insert becomes
        // part of the same transaction.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // abgeschlossenAm is left unset, so the new case counts as open for offenerVorgang.
            db.insert("vorgaenge", null, ContentValues().apply {
                put("localId", localId); put("terminId", terminId); put("deviceId", deviceId)
                put("geraetName", geraetName); put("kunde", kunde); put("eventType", eventType)
                put("angelegtAm", System.currentTimeMillis())
            })
            // For example, with terminId null the body holds only deviceId, eventType and
            // eventDate, because appointmentId is added only when a terminId exists.
            val koerper = JsonObject(buildMap<String, JsonElement> {
                put("deviceId", JsonPrimitive(deviceId)); put("eventType", JsonPrimitive(eventType))
                put("eventDate", JsonPrimitive(eventDateIso))
                terminId?.let { put("appointmentId", JsonPrimitive(it)) }
            }).toString()
            // abhaengigVon is null because the opening request depends on no other entry.
            reiheEin(localId, "POST", "/api/service-events", koerper, null)
            db.setTransactionSuccessful()
        } finally {
            // If the insert or reiheEin throws, setTransactionSuccessful is skipped, and
            // endTransaction rolls back both rows together.
            db.endTransaction()
        }
        // The result is built from the arguments rather than read back, with abgeschlossenAm null.
        return Vorgang(localId, terminId, deviceId, geraetName, kunde, eventType, null)
    }

    fun markiereAbgeschlossen(localId: String) {
        // An unknown localId updates no row. Once the time is set, offenerVorgang no longer
        // returns this case.
        writableDatabase.update(
            "vorgaenge", ContentValues().apply { put("abgeschlossenAm", System.currentTimeMillis()) },
            "localId = ?", arrayOf(localId),
        )
    }

    // --- Outbox ---

    fun reiheEin(localId: String, methode: String, pfadVorlage: String, koerper: String?, abhaengigVon: String?, paketVersion: String? = null, regelVersion: String? = null) {
        // A plain insert without CONFLICT_REPLACE, so an existing localId is not overwritten.
        // Status starts as 'wartet', and versuche and naechsterVersuch take their defaults of 0.
        writableDatabase.insert("outbox", null, ContentValues().apply {
            put("localId", localId); put("methode", methode); put("pfadVorlage", pfadVorlage)
            put("koerper", koerper); put("abhaengigVon", abhaengigVon); put("status", "wartet")
            put("angelegtAm", System.currentTimeMillis()); put("paketVersion", paketVersion); put("regelVersion", regelVersion)
        })
    }

    /** Stand eines Outbox-Auftrags. */
    data class AuftragsStand(
        val localId: String, val pfadVorlage: String, val status: String, val letzterFehler: String?,
    )

    /** Aufträge, die zum Vorgang gehören: der Vorgang selbst, die von ihm abhängigen Aufträge
     *  und deren abhängige Aufträge. */
    fun auftraegeVon(vorgang: String): List<AuftragsStand> = readableDatabase.rawQuery(
        "SELECT localId, pfadVorlage, status, letzterFehler FROM outbox " +
            "WHERE localId = ? OR abhaengigVon = ? OR abhaengigVon IN (SELECT localId FROM outbox WHERE abhaengigVon = ?) " +
            "ORDER BY angelegtAm",
        arrayOf(vorgang, vorgang, vorgang),
    ).use { c -> buildList { while (c.moveToNext()) add(AuftragsStand(c.getString(0), c.getString(1), c.getString(2), c.getString(3))) } }

    /** Setzt fehlgeschlagene Aufträge des Vorgangs erneut auf wartend. */
    fun erneutVersuchen(vorgang: String) {
        // Resetting versuche and naechsterVersuch to 0 makes the entries due at once. The match
        // covers three levels: if B depends on A and C depends on B, then all three are reset for
        // A, but an entry D depending on C is not.
        writableDatabase.execSQL(
            "UPDATE outbox SET status = 'wartet', versuche = 0, naechsterVersuch = 0 " +
                "WHERE status = 'fehlgeschlagen' AND (localId = ? OR abhaengigVon = ? OR abhaengigVon IN (SELECT localId FROM outbox WHERE abhaengigVon = ?))",
            arrayOf(vorgang, vorgang, vorgang),
        )
    }

    /** Körper der nicht fehlgeschlagenen, direkt vom Vorgang abhängigen Aufträge (Pfadvorlage → Inhalt). */
    fun koerperVon(vorgang: String): List<Pair<String, String>> = readableDatabase.rawQuery(
        "SELECT pfadVorlage, koerper FROM outbox WHERE abhaengigVon = ? AND status != 'fehlgeschlagen' AND koerper IS NOT NULL ORDER BY angelegtAm",
        arrayOf(vorgang),
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    /**
     * An entry is due when it is 'wartet' and naechsterVersuch is at or before jetzt. For example,
     * naechsterVersuch 5000 is skipped at jetzt 4999 and returned at 5000. Ordering by angelegtAm
     * returns entries in the order they were created.
     */
    override fun faellige(jetzt: Long): List<OutboxEintrag> = readableDatabase.rawQuery(
        "SELECT localId, methode, pfadVorlage, koerper, abhaengigVon, versuche FROM outbox WHERE status = 'wartet' AND naechsterVersuch <= ? ORDER BY angelegtAm",
        arrayOf(jetzt.toString()),
    ).use { c -> buildList { while (c.moveToNext()) add(OutboxEintrag(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5))) } }

    /**
     * Maps localId to serverId for transferred entries only; an entry transferred with a null
     * serverId is left out.
     */
    override fun aufgeloest(): Map<String, String> = readableDatabase.rawQuery(
        "SELECT localId, serverId FROM outbox WHERE status = 'uebertragen' AND serverId IS NOT NULL", arrayOf(),
    ).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getString(1)) } }

    /**
     * Clearing letzterFehler drops the reason from an earlier spaeter call. The new status removes
     * the entry from faellige and outboxStand.
     */
    override fun uebertragen(localId: String, serverId: String?) {
        writableDatabase.update("outbox", ContentValues().apply {
            put("status", "uebertragen"); put("serverId", serverId); putNull("letzterFehler")
        }, "localId = ?", arrayOf(localId))
    }

    /**
     * The status stays 'wartet', so faellige skips the entry until jetzt reaches naechsterVersuch.
     * versuche is stored as the caller passes it and is not counted up here.
     */
    override fun spaeter(localId: String, versuche: Int, naechsterVersuch: Long, grund: String) {
        writableDatabase.update("outbox", ContentValues().apply {
            put("versuche", versuche); put("naechsterVersuch", naechsterVersuch); put("letzterFehler", grund)
        }, "localId = ?", arrayOf(localId))
    }

    /**
     * Reading is delegated to Fotoablage, whose result, including null, is returned unchanged.
     */
    @Throws(IOException::class)
    override fun datei(verweis: String): ByteArray? = fotos.lies(verweis)

    /**
     * Deletion of the referenced file is also left to Fotoablage.
     */
    override fun dateiErledigt(verweis: String) = fotos.loesche(verweis)

    /**
     * 'fehlgeschlagen' removes the entry from faellige and koerperVon until erneutVersuchen sets
     * it back to 'wartet'.
     */
    override fun fehlgeschlagen(localId: String, grund: String) {
        writableDatabase.update("outbox", ContentValues().apply {
            put("status", "fehlgeschlagen"); put("letzterFehler", grund)
        }, "localId = ?", arrayOf(localId))
    }
}

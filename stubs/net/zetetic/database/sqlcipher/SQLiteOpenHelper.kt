// Stand-in for SQLCipher's SQLiteOpenHelper (net.zetetic:sqlcipher-android), whose native library
// has no build for this host. On the test class path it comes before the real AAR's class and
// hands the calls on to android.database.sqlite (Robolectric's SQLite). The key is not applied:
// the file is not encrypted here.
package net.zetetic.database.sqlcipher

import android.content.Context
import net.zetetic.database.DatabaseErrorHandler

abstract class SQLiteOpenHelper(
    context: Context,
    name: String?,
    @Suppress("UNUSED_PARAMETER") password: ByteArray?,
    @Suppress("UNUSED_PARAMETER") factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    @Suppress("UNUSED_PARAMETER") minimumSupportedVersion: Int,
    @Suppress("UNUSED_PARAMETER") errorHandler: DatabaseErrorHandler?,
    @Suppress("UNUSED_PARAMETER") hook: SQLiteDatabaseHook?,
    @Suppress("UNUSED_PARAMETER") enableWriteAheadLogging: Boolean,
) {
    private val helfer = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) =
            this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, alt: Int, neu: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), alt, neu)
    }

    val writableDatabase: SQLiteDatabase get() = SQLiteDatabase(helfer.writableDatabase)
    val readableDatabase: SQLiteDatabase get() = SQLiteDatabase(helfer.readableDatabase)

    abstract fun onCreate(db: SQLiteDatabase)
    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
}

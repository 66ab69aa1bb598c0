// Stand-in for SQLCipher's SQLiteDatabase (see SQLiteOpenHelper.kt here): the members that the app
// calls, handed on to android.database.sqlite.SQLiteDatabase.
package net.zetetic.database.sqlcipher

import android.content.ContentValues
import android.database.Cursor

class SQLiteDatabase(private val db: android.database.sqlite.SQLiteDatabase) {
    /**
     * CursorFactory declares no members in this stub, unlike SQLCipher's, where implementations
     * supply newCursor to build query cursors; no factory is ever called here.
     */
    interface CursorFactory

    fun execSQL(sql: String) = db.execSQL(sql)
    fun execSQL(sql: String, bindArgs: Array<Any?>) = db.execSQL(sql, bindArgs)
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)
    fun insert(table: String, nullColumnHack: String?, values: ContentValues?): Long = db.insert(table, nullColumnHack, values)
    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues?, conflictAlgorithm: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm)
    fun update(table: String, values: ContentValues?, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs)
    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = db.delete(table, whereClause, whereArgs)
    fun beginTransaction() = db.beginTransaction()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() = db.endTransaction()

    companion object {
        const val CONFLICT_REPLACE = 5
    }
}

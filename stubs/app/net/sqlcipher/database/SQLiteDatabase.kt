// Stand-in for SQLCipher's SQLiteDatabase: the served library's native code is built for Android
// devices and cannot load on this JVM, so this hands on to Android's own SQLiteDatabase. The key
// is not applied: the database file is not encrypted.
package net.sqlcipher.database

import android.content.Context
import android.database.Cursor
import java.io.File
import android.database.sqlite.SQLiteDatabase as AndroidDatabase

class SQLiteDatabase private constructor(private val database: AndroidDatabase) {
    companion object {
        @JvmStatic
        fun loadLibs(context: Context) {}

        @JvmStatic
        fun openOrCreateDatabase(file: File, password: String, factory: AndroidDatabase.CursorFactory?): SQLiteDatabase =
            SQLiteDatabase(AndroidDatabase.openOrCreateDatabase(file, factory))
    }

    fun beginTransaction() = database.beginTransaction()

    fun setTransactionSuccessful() = database.setTransactionSuccessful()

    fun endTransaction() = database.endTransaction()

    fun execSQL(sql: String) = database.execSQL(sql)

    fun execSQL(sql: String, args: Array<out Any?>) = database.execSQL(sql, args)

    fun rawQuery(sql: String, args: Array<out Any?>): Cursor =
        database.rawQuery(sql, args.map { it?.toString() }.toTypedArray())
}

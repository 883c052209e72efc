// Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:sqlcipher-android). The real library's Java
// side needs its Android-only native library, which the Robolectric host lacks. This class gives
// the members the stores call and hands the work to android.database.sqlite (the host's SQLite).
// The passphrase is taken and NOT used: the file on disk is not encrypted.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteStatement
import net.zetetic.database.DatabaseErrorHandler
import java.io.Closeable
import java.io.File
import android.database.sqlite.SQLiteDatabase as HostDatabase

class SQLiteDatabase private constructor(private val host: HostDatabase) : Closeable {
    fun rawQuery(sql: String, selectionArgs: Array<out String?>): Cursor = host.rawQuery(sql, selectionArgs)

    fun execSQL(sql: String) = host.execSQL(sql)

    fun execSQL(sql: String, bindArgs: Array<out Any?>) = host.execSQL(sql, bindArgs)

    fun compileStatement(sql: String): SQLiteStatement = host.compileStatement(sql)

    fun beginTransaction() = host.beginTransaction()

    fun setTransactionSuccessful() = host.setTransactionSuccessful()

    fun endTransaction() = host.endTransaction()

    override fun close() = host.close()

    companion object {
        /** [factory] and [hook] are SQLCipher extension points the stores pass as null. */
        @JvmStatic
        fun openOrCreateDatabase(
            file: File,
            @Suppress("UNUSED_PARAMETER") password: ByteArray,
            factory: HostDatabase.CursorFactory?,
            errorHandler: DatabaseErrorHandler?,
            @Suppress("UNUSED_PARAMETER") hook: Any?,
        ): SQLiteDatabase {
            var wrapper: SQLiteDatabase? = null
            // Unlike SQLCipher, which gives the handler the database object itself, this stub
            // gives a fresh wrapper around the host database when corruption is reported during
            // opening, before wrapper is set.
            val host = HostDatabase.openOrCreateDatabase(file.path, factory) { corrupt ->
                errorHandler?.onCorruption(wrapper ?: SQLiteDatabase(corrupt), SQLiteException("database corrupt: ${file.name}"))
            }
            return SQLiteDatabase(host).also { wrapper = it }
        }
    }
}

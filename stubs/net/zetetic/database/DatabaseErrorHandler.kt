// Stand-in for SQLCipher's corruption callback (net.zetetic:sqlcipher-android, two-argument form).
package net.zetetic.database

import android.database.sqlite.SQLiteException
import net.zetetic.database.sqlcipher.SQLiteDatabase

fun interface DatabaseErrorHandler {
    fun onCorruption(database: SQLiteDatabase, exception: SQLiteException)
}

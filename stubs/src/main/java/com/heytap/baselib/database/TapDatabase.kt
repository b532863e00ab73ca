// Stand-in for the outside database library: read-only queries over an SQLite file.
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.heytap.baselib.database.param.QueryParam
import java.lang.reflect.Field

/**
 * Opens `context.getDatabasePath(config.dbName)` read-only on first query.
 * Each entity class lives in the table named after its simple name.
 */
class TapDatabase(private val context: Context, private val config: DbConfig) {

    private var db: SQLiteDatabase? = null

    /** Rows of [clazz]'s table matching [param], as column -> string values; null on failure. */
    fun queryContent(param: QueryParam, clazz: Class<*>): List<ContentValues>? = try {
        cursor(param, clazz).use { c ->
            val rows = ArrayList<ContentValues>()
            while (c.moveToNext()) {
                val values = ContentValues()
                for (i in 0 until c.columnCount) {
                    values.put(c.getColumnName(i), if (c.isNull(i)) null else c.getString(i))
                }
                rows.add(values)
            }
            rows
        }
    } catch (e: Exception) {
        null
    }

    /** Rows of [clazz]'s table matching [param], as new [T] instances; null on failure. */
    fun <T> query(param: QueryParam, clazz: Class<T>): List<T>? = try {
        cursor(param, clazz).use { c ->
            val fields = HashMap<Int, Field>()
            for (i in 0 until c.columnCount) {
                val name = c.getColumnName(i)
                clazz.declaredFields.firstOrNull { it.name == name }?.let {
                    it.isAccessible = true
                    fields[i] = it
                }
            }
            val ctor = clazz.getDeclaredConstructor().apply { isAccessible = true }
            val rows = ArrayList<T>()
            while (c.moveToNext()) {
                val item = ctor.newInstance()
                for ((i, f) in fields) {
                    if (!c.isNull(i)) f.set(item, readValue(c, i, f.type))
                }
                rows.add(item)
            }
            rows
        }
    } catch (e: Exception) {
        null
    }

    /** Closes the database. */
    @Synchronized
    fun close() {
        db?.close()
        db = null
    }

    private fun readValue(c: Cursor, i: Int, type: Class<*>): Any? = when (type) {
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> c.getLong(i)
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> c.getInt(i)
        else -> c.getString(i)
    }

    private fun cursor(param: QueryParam, clazz: Class<*>): Cursor =
        open().query(clazz.simpleName, null, param.selection, param.selectionArgs, null, null, null)

    @Synchronized
    private fun open(): SQLiteDatabase = db ?: SQLiteDatabase.openDatabase(
        context.getDatabasePath(config.dbName).path, null, SQLiteDatabase.OPEN_READONLY
    ).also { db = it }
}

/*
 * Serves CoreEntity rows for one config from a local database file named after the last segment of
 * the traced config path. onConfigChanged writes the new version and path into the shared
 * ConfigTrace. queryEntities reads that trace to open the database lazily, map each result row
 * into a CoreEntity, and close it again. A lock on the provider plus a running-query count keeps
 * the database open only while at least one query is in progress. Filters are built as equality or
 * LIKE clauses joined with "and".
 */
package com.heytap.nearx.cloudconfig.impl

import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.isExist
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.cloudconfig.util.LogUtils
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal class EntityDBProvider(
    private val context: Context,
    private val configTrace: ConfigTrace
) : EntityProvider<CoreEntity> {

    private val TAG = "EntityDBProvider"
    private var configName = configName(configTrace.configPath)

    @Volatile
    private var db: TapDatabase? = null
    private val queryingCount = AtomicInteger(0)


    /**
     * An empty path gives an empty name, which ensureDatabase treats as nothing to open. Otherwise
     * only the final segment is kept, e.g. "/data/x/cfg_3" gives "cfg_3", later resolved through
     * getDatabasePath.
     */
    private fun configName(path: String): String = if (path.isEmpty()) "" else File(path).name

    override fun onConfigChanged(configId: String, version: Int, path: String) {
        val configName = configName(path)
        // file is null when the new name is empty or equals the current one, so configName only
        // switches to a different name whose file already exists.
        val file = if (configName.isEmpty() || configName == this.configName) null
        else context.getDatabasePath(configName)
        if (file != null && file.exists()) {
            this.configName = configName
        } else {
            // a version of -1 marks a failed config, so its files are cleared
            if (version == -1)
                Scheduler.executeIO(Runnable {
                    this.configTrace.dirConfig.clearConfig(configId, 1, File(path))
                })
        }

        // The trace is updated whether or not the file exists; ensureDatabase reads configPath
        // from it on the next query.
        if (configTrace.configVersion != version || configTrace.configPath != path) {
            configTrace.configVersion = version
            configTrace.configPath = path
        }

    }

    private fun ensureDatabase() {
        // configName is re-derived from the trace so it follows the latest onConfigChanged, and a
        // handle already held is reused.
        if (db == null && configTrace.state.isExist) {
            configName = configName(configTrace.configPath)
            if (configName.isEmpty()) return
            val file = context.getDatabasePath(configName)
            // When the database file is missing, db stays null and queryEntities returns an empty
            // list.
            if (file == null || file.exists()) {
                openDatabase()
            }
        }
    }

    private fun openDatabase() {
        // The volatile read outside the lock and the second check inside it mean concurrent
        // callers create only one TapDatabase, at version 1 with CoreEntity as its only table.
        db ?: synchronized(this) {
            db ?: TapDatabase(
                context,
                DbConfig(configName, 1, arrayOf(CoreEntity::class.java))
            ).also { db = it }
        }
    }

    private fun clearDatabase() {
        db?.close()
        db = null
    }

    override fun hasInit(): Boolean {
        return configTrace.state.isExist
    }

    override fun queryEntities(queryParams: EntityQueryParams): List<CoreEntity> {
        if (!configTrace.state.isExist) return emptyList()
        var list = emptyList<CoreEntity>()
        try {
            // Counted and opened under the same lock as the close in finally, so the close cannot
            // run while this query still needs the database.
            synchronized(this) {
                queryingCount.incrementAndGet()
                ensureDatabase()
            }
            // The query runs outside the lock. With two overlapping queries the count goes 1, 2,
            // then 1 when the first ends (no close) and 0 when the second ends (close).
            list = db?.queryContent(queryParams.buildQueryParam(), CoreEntity::class.java)?.let { c ->
                if (c.isEmpty()) emptyList()
                else c.map {
                    // The id is fixed at 0L; columns data1 to data20 are read as strings in order.
                    CoreEntity(
                        0L,
                        it.getAsString("data1"),
                        it.getAsString("data2"),
                        it.getAsString("data3"),
                        it.getAsString("data4"),
                        it.getAsString("data5"),
                        it.getAsString("data6"),
                        it.getAsString("data7"),
                        it.getAsString("data8"),
                        it.getAsString("data9"),
                        it.getAsString("data10"),
                        it.getAsString("data11"),
                        it.getAsString("data12"),
                        it.getAsString("data13"),
                        it.getAsString("data14"),
                        it.getAsString("data15"),
                        it.getAsString("data16"),
                        it.getAsString("data17"),
                        it.getAsString("data18"),
                        it.getAsString("data19"),
                        it.getAsString("data20")
                    )
                }
            } ?: emptyList()
        } catch (e: Exception) {
            // The error is logged and the empty list is returned; the finally block still
            // decrements and may close.
            LogUtils.e(TAG, "queryEntities error ,message : ${e.message}")
        } finally {
            synchronized(this) {
                if (queryingCount.decrementAndGet() <= 0) {
                    clearDatabase()
                }
            }
        }
        return list
    }

    @Deprecated(message = "此过程多一次反射，不推荐")
    private fun queryByEntity(queryParams: EntityQueryParams): List<CoreEntity> {
        val c = db?.query(queryParams.buildQueryParam(), CoreEntity::class.java)
        return if (c == null || c.isEmpty()) emptyList()
        else c
    }


    /**
     * queryMap takes precedence over queryLike; when both are empty, an unfiltered QueryParam is
     * used.
     */
    private fun EntityQueryParams.buildQueryParam() =
        if (queryMap.isNullOrEmpty()) {
            if (queryLike.isNullOrEmpty()) QueryParam()
            else queryParams("LIKE", queryLike)
        } else queryParams("=", queryMap)


    /**
     * For the map {a="1", b="2"}, "=" gives the selection "a = ? and b = ?" with args ["1","2"],
     * while LIKE gives args ["%1%","%2%"]. Keys and values come from the same map, so the
     * placeholders line up with the args.
     */
    private fun queryParams(selectorKey: String, selectorValue: Map<String, String>) =
        QueryParam(
            selection = selectorValue.keys.joinToString(
                separator = " $selectorKey ? and "
            ) + " $selectorKey ?",
            selectionArgs = with(selectorValue) {
                if (selectorKey == "LIKE") this.values.map { "%$it%" }.toTypedArray() else this.values.toTypedArray()
            }
        )

}

/*
 * A provider answers entity queries over one config's stored copy and is told when a newer version
 * arrives; the DEFALUT factory picks the implementation from the trace's config type.
 */
package com.heytap.nearx.cloudconfig.api

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.impl.EntityDBProvider
import com.heytap.nearx.cloudconfig.impl.EntityFileProvider
import com.heytap.nearx.cloudconfig.impl.EntityPluginFileProvider

/**
 * Reads one config's stored data.
 */
interface EntityProvider<T> {
    /**
     * Receives the config's new version and the path where that version is stored.
     */
    fun onConfigChanged(configId: String, version: Int, path: String)

    fun hasInit(): Boolean

    /**
     * Returns the entities that match the query's conditions.
     */
    fun queryEntities(queryParams: EntityQueryParams): List<T>

    interface Factory<T> {
        fun newEntityProvider(context: Context, configTrace: ConfigTrace): EntityProvider<T>
    }

    companion object {
        /**
         * Picks the provider by the trace's config type: 2 file, 3 plugin, else database.
         */
        @Suppress("UNCHECKED_CAST")
        val DEFALUT: Factory<Any> = object : Factory<Any> {
            override fun newEntityProvider(context: Context, configTrace: ConfigTrace): EntityProvider<Any> =
                when (configTrace.configType) {
                    // Type 2 file configs and type 3 plugin configs need no Context; every other
                    // type, including an unset 0, is read as a database with EntityDBProvider.
                    2 -> EntityFileProvider(configTrace)
                    3 -> EntityPluginFileProvider(configTrace)
                    else -> EntityDBProvider(context, configTrace)
                } as EntityProvider<Any>
        }
    }
}

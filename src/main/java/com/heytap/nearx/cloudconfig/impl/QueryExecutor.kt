/*
 * Runs entity queries for one config code against the entity provider that was created for it at
 * construction. realQuery dispatches on the provider type and logs the outcome. For DB providers
 * it also converts both the query conditions and the returned rows through any registered
 * converter. The resulting list is handed to the IDataWrapper, and any exception is logged and
 * answered with a wrapped empty list. newQuery returns the observable subclass when async is true.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams

import java.util.concurrent.atomic.AtomicBoolean

open class QueryExecutor<T> protected constructor(
    private val cloudConfig: CloudConfigCtrl,
    val configCode: String
) {
    protected val TAG = "Observable[$configCode]"
    /**
     * Shared by every query on this executor, not tracked separately for each queryParams.
     */
    private val isQueryConverted = AtomicBoolean(false)

    /**
     * Created once per executor; the type checks in realQuery decide how it is queried.
     */
    private val entityProvider: EntityProvider<Any> =
        cloudConfig.newEntityProvider(configCode, 0) as EntityProvider<Any>

    open fun <R> queryEntities(queryParams: EntityQueryParams, adapter: IDataWrapper = IDataWrapper.Default): R? {
        return realQuery(queryParams, adapter)
    }

    protected fun <R> realQuery(
        queryParams: EntityQueryParams,
        adapter: IDataWrapper
    ): R? {
        try {
            val result = when (entityProvider) {
                is EntityDBProvider -> {
                    // Called before the DB query because it rewrites the query maps in queryParams
                    // that the provider then reads.
                    val queryConverter = entityConverter(queryParams, CoreEntity::class.java)
                    entityProvider.queryEntities(queryParams)
                        .filterNotNull()
                        .map { queryConverter?.convert(it) ?: it }
                }
                is EntityPluginFileProvider -> {
                    entityProvider.queryEntities(queryParams)
                }
                is EntityFileProvider -> {
                    entityProvider.queryEntities(queryParams)
                }

                else -> {
                    // Unknown provider types give an empty list, which still passes through the
                    // adapter.
                    emptyList<Any>()
                }
            }
            cloudConfig.logger.i(
                "Query[$configCode]",
                "\n$queryParams, \nEntityProvider：${entityProvider::class.java.simpleName}, \nQueryResult：$result"
            )
            // This is the only return on success; the catch falls through to the empty wrap below.
            return adapter.wrap(queryParams, result as List<T>)
        } catch (e: Exception) {
            cloudConfig.logger.e("Query[$configCode]", "query entities failed , reason is $e")
        }
        return adapter.wrap(queryParams, emptyList<Any>())
    }

    private fun <T> entityConverter(
        queryParams: EntityQueryParams,
        entityClass: Class<T>
    ): EntityConverter<T, Any>? {
        val converter = cloudConfig.entityConverter<T, Any>(entityClass, queryParams.entityType())

        // With no conditions to rewrite, the converter is returned and isQueryConverted stays
        // unset.
        if (queryParams.queryMap.isNullOrEmpty() && queryParams.queryLike.isNullOrEmpty()) {
            return converter
        }

        // Query conditions are converted only once per executor
        if (isQueryConverted.get().not()) {
            convertQueryParams(converter, queryParams.queryMap)
            convertQueryParams(converter, queryParams.queryLike)
            isQueryConverted.set(true)
        }
        return converter
    }

    private fun convertQueryParams(queryConverter: Any?, queryMap: MutableMap<String, String>?) {
        // Nothing changes when the map has no entries or the converter does not implement
        // QueryConverter.
        if (queryMap.isNullOrEmpty() || queryConverter !is QueryConverter<*>) return
        // Copied, because a converter may hand back this same map.
        val converted = (queryConverter as QueryConverter<Any>).convertQuery(queryMap).let { HashMap(it as Map<String, String>) }
        // The map is rewritten in place, so the caller's queryParams carries the converted
        // conditions into the provider query.
        queryMap.clear()
        queryMap.putAll(converted)
    }

    companion object {
        fun <T> newQuery(
            cloudConfig: CloudConfigCtrl,
            configCode: String,
            async: Boolean = false
        ): QueryExecutor<T> {
            // When async is true, queryEntities returns an observable; otherwise it queries
            // synchronously.
            return when (async) {
                true -> ObservableQueryExecutor(cloudConfig, configCode)
                else -> QueryExecutor(cloudConfig, configCode)
            }
        }
    }

}

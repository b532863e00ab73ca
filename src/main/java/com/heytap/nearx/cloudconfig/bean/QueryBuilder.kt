/*
 * Collects exact-match and like-match conditions plus an optional default value, then hands them
 * to QueryExecutor inside an EntityQueryParams to fetch entities of a given class. The result
 * comes back either directly or as an Observable, and either as one entity or as a List. Each
 * query method sets entityType, and the list methods also set collectionType. Each then validates
 * the default value against those types before building the executor call. All state lives on the
 * builder and nothing is reset after a query, so conditions and collectionType carry over to later
 * calls on the same instance.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.impl.QueryExecutor
import com.heytap.nearx.cloudconfig.observable.Observable

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * ================================================
 * 查询构建器
 * ================================================
 */
class QueryBuilder private constructor(private val cloudConfig: CloudConfigCtrl, private val configCode: String) {

    /**
     * Exact-match conditions; putAll merges, so a repeated key keeps the value from the latest
     * where call.
     */
    private val queryMap: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Like-match conditions are kept apart from exact ones and are passed to EntityQueryParams as
     * their own map.
     */
    private val queryLike: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Fallback handed to the executor; checkDefaultValue validates it against the requested types
     * before every query.
     */
    private var defaultValue: Any? = null

    /**
     * Assigned List only by queryList and observableList; while null, queries target a single
     * entity.
     */
    private var collectionType: Type? = null
    private var entityType: Class<*> = Any::class.java

    fun where(condition: Map<String, String>): QueryBuilder {
        queryMap.putAll(condition)
        return this
    }

    fun whereLike(condition: Map<String, String>): QueryBuilder {
        queryLike.putAll(condition)
        return this
    }


    fun defaultValue(value: Any): QueryBuilder {
        defaultValue = value
        return this
    }

    /**
     * entityType must be set before checkDefaultValue runs, because the check compares against it.
     */
    fun <T> query(entityClass: Class<T>): T? {
        entityType = entityClass
        checkDefaultValue()
        return realQuery()
    }

    fun <T> queryList(entityClass: Class<T>): List<T?>? {
        collectionType = List::class.java
        entityType = entityClass
        checkDefaultValue()
        return realQuery()
    }

    fun <T> observable(entityClass: Class<T>): Observable<T?> {
        entityType = entityClass
        checkDefaultValue()
        return realObservable()
    }

    fun <T> observableList(entityClass: Class<T>): Observable<List<T?>> {
        collectionType = List::class.java
        entityType = entityClass
        checkDefaultValue()
        return realObservable()
    }


    /**
     * The type list is [Entity, Entity, Entity] for a single query and [List, List, Entity] once
     * collectionType is set; null fills the fifth parameter.
     */
    private fun <R : Any> realQuery(): R? {
        val executor = QueryExecutor.newQuery<R>(cloudConfig, configCode)
        val type = collectionType ?: entityType
        return executor.queryEntities(
                EntityQueryParams(
                        configCode,
                        queryMap,
                        queryLike,
                        defaultValue,
                        null,
                        listOf(type, type, entityType))
        )
    }

    /**
     * The executor is created with the flag true, and the type list starts with Observable, e.g.
     * [Observable, List, Entity] for observableList; the !! turns a null result into a
     * NullPointerException.
     */
    private fun <R> realObservable(): Observable<R> {
        val executor = QueryExecutor.newQuery<R>(cloudConfig, configCode, true)
        val types = arrayOf<Type>(Observable::class.java, collectionType
                ?: entityType, entityType)
        return executor.queryEntities(
                EntityQueryParams(
                        configCode,
                        queryMap,
                        queryLike,
                        defaultValue,
                        null,
                        listOf(*types)))!!
    }

    /**
     * An empty list passes the element check; e.g. queryList(String::class.java) with default
     * listOf("a") passes, while default "a" throws because it is not a List.
     */
    private fun checkDefaultValue() {
        defaultValue?.let {
            if (collectionType != null) {
                if (it !is List<*>) {
                    throw IllegalArgumentException("QueryParams -> DefaultValue Error: $it must be typeOf $collectionType")
                }
                val elementsMatch = it.isEmpty() || it.first()?.javaClass!!.isAssignableFrom(entityType)
                if (!elementsMatch) {
                    throw IllegalArgumentException("QueryParams -> DefaultValue Error: $it must be typeOf List<$entityType>")
                }
            } else {
                // Passes only when entityType equals the default's class or extends it: default 5
                // (Integer) passes with entityType Integer but throws with entityType Number.
                if (!it.javaClass.isAssignableFrom(entityType)) {
                    throw IllegalArgumentException("QueryParams -> DefaultValue Error: $it must be typeOf $entityType")
                }
            }

        }

    }


    companion object {
        /**
         * The constructor is private, so this internal factory is the only way to obtain a
         * builder.
         */
        internal fun from(cloudConfig: CloudConfigCtrl, configCode: String): QueryBuilder {
            return QueryBuilder(cloudConfig, configCode)
        }
    }


}

package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * One query: exact and LIKE conditions, a default, extra values for adapters, and the types
 * [return type, result type, entity type].
 */
data class EntityQueryParams(
    val configCode: String,
    val queryMap: MutableMap<String, String> = ConcurrentHashMap(),
    val queryLike: MutableMap<String, String> = ConcurrentHashMap(),
    var defaultValue: Any? = null,
    private var extParams: MutableMap<String, String>? = null,
    val entityTypes: List<Type> = emptyList()
) {
    fun extParam(key: String, value: String) {
        (extParams ?: ConcurrentHashMap<String, String>().also { extParams = it })[key] = value
    }

    fun extParam(key: String): String? = extParams?.get(key)

    fun resultType(): Type = entityTypes[1]

    fun entityType(): Type = entityTypes[2]
}

/*
 * Each subclass is bound to one parameter of a service method at index p, and apply runs once per
 * call with that argument. method and p are used only to build error messages.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.util.parameterError
import java.lang.reflect.Method

/**
 * Puts one service method argument into the query.
 */
abstract class ParameterHandler<T> {
    /**
     * value is the raw argument and may be null. Each subclass decides whether null is allowed.
     */
    abstract fun apply(params: EntityQueryParams, value: T?)

    /**
     * Null is stored as is, and the value replaces any earlier default.
     */
    class DefaultValue<T>(private val method: Method, private val p: Int) : ParameterHandler<T>() {
        override fun apply(params: EntityQueryParams, value: T?) {
            params.defaultValue = value
        }
    }

    /**
     * A null argument throws, naming the field and the one-based parameter number. A later handler
     * with the same fieldName overwrites the earlier entry.
     */
    class QueryName<T>(private val method: Method, private val p: Int, private val fieldName: String) : ParameterHandler<T>() {
        override fun apply(params: EntityQueryParams, value: T?) {
            if (value == null) throw parameterError(method, p, "Query value for \"$fieldName\" was null.")
            params.queryMap[fieldName] = value.toString()
        }
    }

    /**
     * putAll overwrites keys already in queryMap. QueryLike does the same with queryLike.
     */
    class QueryMap<T>(private val method: Method, private val p: Int) : ParameterHandler<T>() {
        override fun apply(params: EntityQueryParams, value: T?) {
            params.queryMap.putAll(entries(method, p, value))
        }
    }

    class QueryLike<T>(private val method: Method, private val p: Int) : ParameterHandler<T>() {
        override fun apply(params: EntityQueryParams, value: T?) {
            params.queryLike.putAll(entries(method, p, value))
        }
    }

    internal companion object {
        /**
         * A non-Map value fails with the same "was null" message as null. Keys and values are
         * turned into strings, so mapOf(1 to true) becomes {"1"="true"}. Keys with equal strings
         * collapse, and the last one wins.
         */
        fun entries(method: Method, p: Int, value: Any?): Map<String, String> {
            val map = value as? Map<*, *> ?: throw parameterError(method, p, "Query map was null.")
            return map.entries.associate { (key, v) ->
                if (key == null || v == null) throw parameterError(method, p, "Query map contained a null key or value.")
                key.toString() to v.toString()
            }
        }
    }
}

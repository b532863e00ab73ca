/*
 * Turns a query result list into the caller's return shape, falling back to the query's default
 * value when the list is null or empty.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.bean.EntityQueryParams

interface IDataWrapper {
    fun <ResultT, ReturnT> wrap(queryParams: EntityQueryParams, queryList: List<ResultT>?): ReturnT?

    companion object {
        internal val Default: IDataWrapper = object : IDataWrapper {
            override fun <ResultT, ReturnT> wrap(
                queryParams: EntityQueryParams,
                queryList: List<ResultT>?
            ): ReturnT? {
                val list = if (queryList.isNullOrEmpty()) {
                    value(queryParams.defaultValue)
                } else {
                    queryList
                }
                // A List result type gets the whole list; any other type gets the first element or
                // null. For example, a default of 5 becomes listOf(5) and returns 5.
                return if (List::class.java == queryParams.resultType()) {
                    list as ReturnT
                } else {
                    if (list.isNullOrEmpty()) null else list[0] as ReturnT
                }
            }

            private fun value(defaultValue: Any?): List<Any>? {
                return if (defaultValue == null) null else if (defaultValue is List<*>) defaultValue as List<Any> else listOf(
                    defaultValue
                )
            }
        }
    }
}

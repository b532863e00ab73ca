package com.heytap.nearx.cloudconfig.api

/**
 * Maps query conditions named after entity fields onto the stored column names.
 */
interface QueryConverter<T> {
    fun convertQuery(value: T?): Any?
}

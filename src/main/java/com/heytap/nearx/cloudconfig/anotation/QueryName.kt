package com.heytap.nearx.cloudconfig.anotation

/**
 * The parameter must equal the entity field [fieldName].
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class QueryName(val fieldName: String)

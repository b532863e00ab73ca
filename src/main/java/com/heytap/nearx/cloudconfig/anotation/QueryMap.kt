package com.heytap.nearx.cloudconfig.anotation

/**
 * A Map<String, String> parameter: each field must equal its value.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class QueryMap

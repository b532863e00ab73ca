package com.heytap.nearx.cloudconfig.anotation

/**
 * The parameter's value is returned when the query finds nothing.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Default

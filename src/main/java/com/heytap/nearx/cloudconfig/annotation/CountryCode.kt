package com.heytap.nearx.cloudconfig.annotation

/**
 * The parameter is a country code matched against the entity field [fieldName]; empty means the
 * app's region.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CountryCode(val fieldName: String)

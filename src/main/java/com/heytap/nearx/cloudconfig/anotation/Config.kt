package com.heytap.nearx.cloudconfig.anotation

/**
 * The config code and type (1 database, 2 file, 3 plugin) of a service interface.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Config(val configCode: String, val type: Int = 1)

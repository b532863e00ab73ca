package com.heytap.nearx.cloudconfig.anotation

/**
 * The config a service method reads; with [nonull] one parameter must carry [Default].
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Key(val configId: String = "", val nonull: Boolean = false)

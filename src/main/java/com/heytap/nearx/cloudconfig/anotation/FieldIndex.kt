package com.heytap.nearx.cloudconfig.anotation

/**
 * Column N (dataN) of a database config that fills this field. Targets fields only, so on a
 * constructor property it lands on the backing field that the converter reads.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldIndex(val index: Int)

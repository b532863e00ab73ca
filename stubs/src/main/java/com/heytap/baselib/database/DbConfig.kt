// Stand-in for the outside database library: database name, version and entity classes.
package com.heytap.baselib.database

/** Describes a database: its file name, version and the entity classes (one table each). */
data class DbConfig(val dbName: String, val dbVersion: Int, val entities: Array<Class<*>>)

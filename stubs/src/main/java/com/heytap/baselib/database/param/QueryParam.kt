// Stand-in for the outside database library: the WHERE part of a query.
package com.heytap.baselib.database.param

/** Selection (with `?` placeholders) and its arguments; null means all rows. */
class QueryParam(
    val selection: String? = null,
    val selectionArgs: Array<String>? = null
)

/*
 * Holds one area host entry: country code, host, area and tag, each carrying a FieldIndex number,
 * plus a mutable state.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

data class AreaHostEntity(
    @FieldIndex(index = 2) val countryCode: String? = "",
    @FieldIndex(index = 1) val host: String = "",
    @FieldIndex(index = 3) val area: String = "",
    @FieldIndex(index = 4) val tag: String = "",
    var state: Int = 0
){
    /**
     * Builds an entry with an empty tag.
     */
    constructor(countryCode: String? = "", host: String = "", area: String = "", state: Int = 0): this(countryCode,host,area,"",state)
}

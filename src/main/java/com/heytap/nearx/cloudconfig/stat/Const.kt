package com.heytap.nearx.cloudconfig.stat

object Const {
    /**
     * An http or https URL.
     */
    val URL_REGEX = Regex("^https?://[^\\s/?#]+[^\\s]*$")

    /**
     * The product id last given to a Builder.
     */
    @Volatile
    var PRODUCTD: String = ""
}

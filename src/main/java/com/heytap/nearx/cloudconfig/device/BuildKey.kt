/*
 * A value key made of a product id and build attributes; data-class equality compares all six
 * fields, including the contents of the customParams map.
 */
package com.heytap.nearx.cloudconfig.device

import java.util.concurrent.ConcurrentHashMap

data class BuildKey(
    val productId: String,
    val channelId: String = "0",
    val buildNo: String = "0",
    val region: String = "CN",
    val adg: String = "0",
    val customParams: Map<String, String> = ConcurrentHashMap()
)

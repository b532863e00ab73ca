/*
 * Holds the app's build attributes, which buildKey combines with a product id into a BuildKey.
 */
package com.heytap.nearx.cloudconfig.device

import java.util.concurrent.ConcurrentHashMap

data class ApkBuildInfo @JvmOverloads constructor(
    val channelId: String = "0",
    val buildNo: String = "0",
    val region: String = "CN",
    val adg: Int = 0,
    // 自定义参数
    val customParams: MutableMap<String, String> = ConcurrentHashMap()
) {

    internal var productId: String = ""

    /**
     * The key holds this same customParams map rather than a copy, so later changes to the map
     * show through it; adg is turned into text.
     */
    internal fun buildKey(productId: String): BuildKey {
        return BuildKey(
            productId,
            channelId,
            buildNo,
            region,
            adg.toString(),
            customParams
        )
    }
}

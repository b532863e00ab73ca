package com.heytap.nearx.cloudconfig.env

/**
 * Config server base URLs, set as Java system properties; "" when unset.
 */
object AreaEnv {
    private const val CONFIG_URL = "cloudconfig.config.url"
    private const val CN_URL = "cloudconfig.cn.url"

    fun configUrl(path: String): String = System.getProperty(CONFIG_URL, "").let { if (it.isEmpty()) "" else it + path }

    fun cnUrl(): String = System.getProperty(CN_URL, "")
}

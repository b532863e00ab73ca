package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.anotation.Config

/**
 * Gives a service interface's config code and type.
 */
interface ConfigParser {
    fun configInfo(service: Class<*>): Pair<String, Int>

    companion object {
        /**
         * Reads [Config] on the interface; without it the code is "" and the type 0.
         */
        val DEFAULT: ConfigParser = object : ConfigParser {
            override fun configInfo(service: Class<*>): Pair<String, Int> {
                val config = service.getAnnotation(Config::class.java) ?: return Pair("", 0)
                return Pair(config.configCode, config.type)
            }
        }
    }
}

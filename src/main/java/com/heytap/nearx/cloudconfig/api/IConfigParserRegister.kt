/*
 * Registers service classes for an environment, with an optional parser giving each class's config
 * code and type.
 */
package com.heytap.nearx.cloudconfig.api

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.Env

interface IConfigParserRegister {
    fun registerConfigParser(configParser: ConfigParser?, apiEnv: Env, logger: Logger, vararg clazz: Class<*>)
}

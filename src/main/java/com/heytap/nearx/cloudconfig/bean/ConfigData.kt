/*
 * Names a config by id, type and version, as kept after a scan or check.
 */
package com.heytap.nearx.cloudconfig.bean

data class ConfigData(val configId: String, val configType: Int, val configVersion: Int)

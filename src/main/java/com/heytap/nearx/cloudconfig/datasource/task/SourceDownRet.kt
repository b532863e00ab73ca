/*
 * Result of a source download: a validity flag, an optional temporary config file path and
 * optional updated config data.
 */
package com.heytap.nearx.cloudconfig.datasource.task

import com.heytap.nearx.cloudconfig.bean.ConfigData

data class SourceDownRet(
        val isDataValid: Boolean = false,
        val tempConfigFile: String? = "",
        val updateConfig: ConfigData? = null
)

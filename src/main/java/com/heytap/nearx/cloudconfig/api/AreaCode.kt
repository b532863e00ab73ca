package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.env.AreaEnv
import com.heytap.nearx.cloudconfig.impl.FixedAreaCodeHost
import com.heytap.nearx.cloudconfig.util.checkUpdateUrl

/**
 * Server regions; each maps to a base URL from [AreaEnv].
 */
enum class AreaCode {
    CN,
    SEA;

    fun host(): String = if (this == CN) AreaEnv.cnUrl() else AreaEnv.configUrl("")

    /**
     * A fixed host on this region's check-update URL, or "" when the region has no base URL.
     */
    fun areaHost(): AreaHost = FixedAreaCodeHost(if (host().isEmpty()) "" else host() + checkUpdateUrl())
}

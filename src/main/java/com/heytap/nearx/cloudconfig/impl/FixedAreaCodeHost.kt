/*
 * Returns the constant update URL given at construction; attaching to a controller does nothing.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost

class FixedAreaCodeHost(private val configUrl: String) : AreaHost {
    override fun onAttach(cloudConfig: CloudConfigCtrl) {
    }

    override fun getConfigUpdateUrl(): String = configUrl
}

/*
 * Plugs area-based host selection into a CloudConfigCtrl. On attach it registers the CountryCode
 * parameter parser and an entity adapter factory, then hands the controller to an inner host,
 * whose update URL it later extends. The companion holds the system property keys that
 * CountryCodeHandler reads in turn to find the device region.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.impl.AreaHostAdapter
import com.heytap.nearx.cloudconfig.impl.CountryCodeHandler
import com.heytap.nearx.cloudconfig.util.checkUpdateUrl

class DynamicAreaHost : AreaHost {

    companion object {

        const val TAG = "DynamicAreaHost"
        private val WHO_IS_YOUR_LOWER = byteArrayOf(111, 112, 112, 111)

        // user setting region property
        internal val USER_REGION =
            "persist.sys.${String(WHO_IS_YOUR_LOWER)}.region"

        // track region property
        internal val TRACK_REGION =
            "ro.${String(WHO_IS_YOUR_LOWER)}.regionmark"

        const val TRACK_OP_REGION =
            "ro.vendor.oplus.regionmark"

        const val USER_PI_REGION =
            "ro.oplus.pipeline.region"

        const val USER_OPLUS_REGION =
            "persist.sys.oplus.region"

        const val STATE_UNMATCHED = 0
        const val STATE_MATCHED = 1
        const val STATE_SPLICE = 2
    }

    private val innerHost = CloudConfigInnerHost()

    /**
     * The parser and the adapter factory are registered before the inner host is attached, and the
     * factory is passed with index 0 rather than appended.
     */
    override fun onAttach(cloudConfig: CloudConfigCtrl) {
        cloudConfig.registerAnnotationParser(CountryCodeHandler.DEFAULT_PARSER)
        cloudConfig.appendEntityAdapter(0, AreaHostAdapter.FACTORY)
        innerHost.onAttach(cloudConfig)
    }

    /**
     * A null or empty base URL yields "", so the checkUpdateUrl() suffix is only ever appended to
     * a non-empty base.
     */
    override fun getConfigUpdateUrl(): String {
        val originUrl = innerHost.configUpdateUrl
        return if (originUrl.isNullOrEmpty()) {
            ""
        } else {
            originUrl + checkUpdateUrl()
        }
    }
}

/*
 * A policy that never retries: a failed update check is only logged through the controller passed
 * to attach (nothing is logged before attach), successes and network changes are ignored, and the
 * interval is fixed at 30000 ms.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

class DefaultRetryPolicy : IRetryPolicy {

    private var cloudCtrl: CloudConfigCtrl? = null

    override fun getRetryTime(): Long {
        return 30 * 1_000L
    }

    override fun onRetrySuccess() {
        //ignore
    }

    override fun attach(cloudConfigCtrl: CloudConfigCtrl, context: Context, map: Map<String, String>) {
        this.cloudCtrl = cloudConfigCtrl
    }

    override fun onCheckUpdateFailed(tag: String) {
        cloudCtrl?.logger?.d("DefaultRetryPolicyTAG", "request failed.....default policy catch")

    }

    override fun onNetChanged() {
        //ignore
    }
}

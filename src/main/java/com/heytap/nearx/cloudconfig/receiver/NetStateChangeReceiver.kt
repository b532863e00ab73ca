/*
 * On each connectivity broadcast the receiver reads the network type, reports it to the
 * controller's state listener, and runs a waiting update when dirConfig's state allows it.
 */
package com.heytap.nearx.cloudconfig.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy

/**
 * Runs the update that waits for the network (state 0: any network, 1: WIFI) once it is back,
 * and tells the retry policy.
 */
class NetStateChangeReceiver(private val ctrl: CloudConfigCtrl, private val dirConfig: DirConfig) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val networkType = DeviceInfo.getNetworkType(context)
        ctrl.configStateListener().onNetStateChanged(networkType)
        val waiting = dirConfig.netWorkChangeState
        // With waiting 1, any network other than "WIFI" skips the update. Any waiting value other
        // than 0 or 1 never runs it.
        if ((waiting == 0 && networkType != "UNKNOWN") || (waiting == 1 && networkType == "WIFI")) {
            ctrl.logger.d("NetStateChangeReceiver", "network is $networkType, run the waiting update")
            ctrl.checkUpdate(true)
        }
        // The retry policy is told on every broadcast, whether or not the update ran. When no such
        // component is registered, nothing happens.
        ctrl.getComponent(IRetryPolicy::class.java)?.onNetChanged()
    }
}

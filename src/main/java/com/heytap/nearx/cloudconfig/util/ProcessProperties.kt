package com.heytap.nearx.cloudconfig.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessProperties {
    /**
     * The name of the process this code runs in, or null when the system does not list it.
     */
    fun getProcessName(context: Context): String? =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
}

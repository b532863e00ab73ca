/*
 * Reads the package name, version code and ROM version once, at construction, and answers
 * connectivity questions through the Context. getNetworkType reads the active network from
 * ConnectivityManager and names its type.
 */
package com.heytap.nearx.cloudconfig.device

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.heytap.nearx.cloudconfig.util.isConnectNet

/**
 * The app and device facts that go with requests and statistics.
 */
class DeviceInfo(private val context: Context) {
    val packageName: String = context.packageName

    @Suppress("DEPRECATION")
    val versionCode: Int = try {
        // Any failure, such as the package not being found, gives 0.
        context.packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: Exception) {
        0
    }

    /**
     * The system property comes first; Build.DISPLAY, or an empty string, is used when it is unset
     * or unreadable.
     */
    val romVersion: String = SystemPropertyReflect.get("ro.build.display.id", Build.DISPLAY ?: "")

    fun isConnectNet() = isConnectNet(context)

    companion object {
        /**
         * "WIFI", "MOBILE", another connected type's name, or "UNKNOWN" when offline.
         */
        @Suppress("DEPRECATION")
        fun getNetworkType(context: Context): String {
            val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.activeNetworkInfo?.takeIf { it.isConnected } ?: return "UNKNOWN"
            // Any other connected type gives its typeName in upper case.
            return when (info.type) {
                ConnectivityManager.TYPE_WIFI -> "WIFI"
                ConnectivityManager.TYPE_MOBILE -> "MOBILE"
                else -> info.typeName.uppercase()
            }
        }
    }
}

// Stand-in for the outside tracking library: crash collector that logs filtered crashes.
package com.heytap.nearx.track

import android.content.Context
import android.util.Log

/** Crash collector for one app id; logs crashes picked by its [IExceptionProcess]. */
class TrackExceptionCollector private constructor(private val appId: Long) {

    /** Installs a default uncaught-exception handler that logs crashes [process] accepts, then chains on. */
    fun setExceptionProcess(process: IExceptionProcess) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                if (process.filter(thread, e)) {
                    Log.e(TAG, "crash in app $appId, module version ${process.getModuleVersion()}", e)
                }
            } catch (ignored: Throwable) {
            }
            previous?.uncaughtException(thread, e)
        }
    }

    companion object {
        private const val TAG = "TrackExceptionCollector"
        private val instances = HashMap<Long, TrackExceptionCollector>()

        /** The collector for [appId], created on first use. */
        @Synchronized
        fun get(context: Context, appId: Long): TrackExceptionCollector =
            instances.getOrPut(appId) { TrackExceptionCollector(appId) }
    }
}

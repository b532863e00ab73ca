/*
 * Hooks the exception collector once per process so it reports only exceptions whose stack trace
 * touches a cloudconfig class. The first registerExceptionCollector call builds the single
 * instance, whose init block registers the filter; later calls are ignored, even with a different
 * context or version.
 */
package com.heytap.nearx.cloudconfig.stat

import android.content.Context
import com.heytap.nearx.track.IExceptionProcess
import com.heytap.nearx.track.TrackExceptionCollector
import com.heytap.nearx.visulization_assist.TrackSerializable

class TrackExceptionState private constructor(val context: Context, val version: String) {

    init {
        val trackExceptionCollector = TrackExceptionCollector.get(context, 20246)
        trackExceptionCollector.setExceptionProcess(
            object : IExceptionProcess {

                // Only report exceptions whose stack trace passes through cloudconfig classes
                override fun filter(thread: Thread?, throwable: Throwable?): Boolean {
                    // A null throwable, or one with no frame matching, falls through to false and
                    // is not reported.
                    if (throwable != null) {
                        for (stack in throwable.stackTrace) {
                            if (stack.className.contains("cloudconfig")) {
                                return true
                            }
                        }
                    }
                    return false
                }

                override fun getModuleVersion(): String {
                    return version
                }

                override fun getKvProperties(): TrackSerializable? {
                    return null
                }
            }
        )
    }

    companion object {
        @Volatile
        var instance: TrackExceptionState? = null

        fun registerExceptionCollector(
            context: Context,
            version: String
        ) {
            if (instance == null) {
                synchronized(TrackExceptionState::class) {
                    // This second check inside the lock stops two threads that both saw null from
                    // registering the collector twice.
                    if (instance == null) {
                        instance = TrackExceptionState(context, version)
                    }
                }
            }
        }
    }
}

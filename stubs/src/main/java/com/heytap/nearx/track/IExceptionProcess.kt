// Stand-in for the outside tracking library: decides which crashes get reported.
package com.heytap.nearx.track

import com.heytap.nearx.visulization_assist.TrackSerializable

/** Chooses and describes the crashes a [TrackExceptionCollector] reports. */
interface IExceptionProcess {
    /** True to report this crash. */
    fun filter(thread: Thread?, throwable: Throwable?): Boolean

    /** Version of the reporting module. */
    fun getModuleVersion(): String

    /** Extra properties to attach, or null. */
    fun getKvProperties(): TrackSerializable?
}

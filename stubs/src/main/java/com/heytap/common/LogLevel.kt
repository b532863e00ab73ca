// Stand-in for the outside logging library: the log levels the library uses.
package com.heytap.common

import android.util.Log

/** Log level; [priority] is the android.util.Log priority it stands for. */
enum class LogLevel(val priority: Int) {
    LEVEL_VERBOSE(Log.VERBOSE),
    LEVEL_ERROR(Log.ERROR)
}

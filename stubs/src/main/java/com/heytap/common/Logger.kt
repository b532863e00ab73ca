// Stand-in for the outside logging library: a level-filtered logger over android.util.Log.
package com.heytap.common

import android.util.Log

/**
 * Writes lines at or above [level] to android.util.Log, tagged "[tag]:callTag",
 * and hands each written line to the hook, if one is set.
 */
class Logger(private val level: LogLevel, private val tag: String) {

    /** Receives every line the logger writes. */
    interface ILogHook {
        fun doLog(tag: String, msg: String, throwable: Throwable?)
    }

    @Volatile
    private var hook: ILogHook? = null

    /** Sets the hook that receives every written line. */
    fun setLogHook(hook: ILogHook) {
        this.hook = hook
    }

    fun v(tag: String, msg: String, throwable: Throwable? = null) = log(Log.VERBOSE, tag, msg, throwable)

    fun d(tag: String, msg: String, throwable: Throwable? = null) = log(Log.DEBUG, tag, msg, throwable)

    fun i(tag: String, msg: String, throwable: Throwable? = null) = log(Log.INFO, tag, msg, throwable)

    fun w(tag: String, msg: String, throwable: Throwable? = null) = log(Log.WARN, tag, msg, throwable)

    fun e(tag: String, msg: String, throwable: Throwable? = null) = log(Log.ERROR, tag, msg, throwable)

    private fun log(priority: Int, callTag: String, msg: String, throwable: Throwable?) {
        if (priority < level.priority) return
        val fullTag = "$tag:$callTag"
        val text = if (throwable == null) msg else msg + "\n" + Log.getStackTraceString(throwable)
        Log.println(priority, fullTag, text)
        hook?.doLog(fullTag, msg, throwable)
    }
}

/*
 * A process-wide holder with one logger reference. Each call forwards to the logger attached last
 * and does nothing until attach has run.
 */
package com.heytap.nearx.cloudconfig.util

import com.heytap.common.Logger

/**
 * Logs through the logger of the last controller built; silent before one is attached.
 */
object LogUtils {
    /**
     * Volatile, so a logger attached on one thread is seen by calls made on other threads.
     */
    @Volatile
    private var logger: Logger? = null

    fun attach(logger: Logger) {
        this.logger = logger
    }

    /**
     * These return null when no logger is attached.
     */
    fun v(tag: String, msg: String, throwable: Throwable? = null) = logger?.v(tag, msg, throwable)

    fun d(tag: String, msg: String, throwable: Throwable? = null) = logger?.d(tag, msg, throwable)

    fun i(tag: String, msg: String, throwable: Throwable? = null) = logger?.i(tag, msg, throwable)

    fun w(tag: String, msg: String, throwable: Throwable? = null) = logger?.w(tag, msg, throwable)

    fun e(tag: String, msg: String, throwable: Throwable? = null) = logger?.e(tag, msg, throwable)
}

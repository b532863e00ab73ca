/*
 * Receives an unexpected exception together with a message about it.
 */
package com.heytap.nearx.cloudconfig.api

interface ExceptionHandler {
    fun onUnexpectedException(msg: String, throwable: Throwable)
}

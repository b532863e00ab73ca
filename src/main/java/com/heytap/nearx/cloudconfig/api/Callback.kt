/*
 * RealExecutor.enqueue delivers either the task's result or the caught exception here.
 */
package com.heytap.nearx.cloudconfig.api

interface Callback<T> {
    fun onResult(result: T)

    fun onFailure(t: Throwable)
}

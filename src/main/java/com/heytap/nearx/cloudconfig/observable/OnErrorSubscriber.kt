/*
 * Callback that receives an error.
 */
package com.heytap.nearx.cloudconfig.observable

interface OnErrorSubscriber {
    fun onError(e: Throwable)
}

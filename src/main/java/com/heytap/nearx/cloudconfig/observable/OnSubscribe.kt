package com.heytap.nearx.cloudconfig.observable

/**
 * Runs when a subscriber is added (after it is added), and may emit to it.
 */
interface OnSubscribe<T> {
    fun call(subscriber: (T) -> Unit)
}

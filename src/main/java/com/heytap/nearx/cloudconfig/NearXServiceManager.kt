/*
 * Holds one implementation per class key in a concurrent map; registering a class again replaces
 * the earlier one.
 */
package com.heytap.nearx.cloudconfig

import java.util.concurrent.ConcurrentHashMap

/**
 * The controller's components, one implementation per type.
 */
class NearXServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T> registerService(clazz: Class<T>, impl: T) {
        services[clazz] = impl as Any
    }

    /**
     * Returns null when nothing was registered under that class.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? = services[clazz] as T?
}

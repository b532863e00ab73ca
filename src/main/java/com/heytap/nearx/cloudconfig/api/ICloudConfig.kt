/*
 * The controller's surface for apps: product version and conditions, registered components,
 * service implementations from create, file configs, a forced update check and shutdown.
 */
package com.heytap.nearx.cloudconfig.api

/**
 * What an app calls on the controller.
 */
interface ICloudConfig {
    fun productVersion(): Pair<String, Int>

    fun notifyProductUpdated(version: Int)

    fun notifyConditionDimenChanged(dimen: Int)

    fun debuggable(): Boolean

    fun <T> regComponent(clazz: Class<T>, impl: T)

    fun <T> getComponent(clazz: Class<T>): T?

    fun <T> create(service: Class<T>): T

    fun fileService(): FileService

    fun conditions(): Map<String, String>

    fun checkUpdate(): Boolean

    fun destroy()
}

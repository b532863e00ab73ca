package com.heytap.nearx.cloudconfig.api

/**
 * A signed config package that ships with the app and is copied in at start.
 */
interface IHardcodeSources {
    fun sourceBytes(): ByteArray
}

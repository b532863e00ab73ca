package com.heytap.nearx.cloudconfig.device

/**
 * Reads android.os.SystemProperties by reflection; [default] when the key is unset or unreadable.
 */
object SystemPropertyReflect {
    fun get(key: String, default: String = ""): String = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, default) as? String ?: default
    } catch (e: Exception) {
        default
    }
}

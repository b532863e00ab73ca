package com.heytap.nearx.cloudconfig.util

/**
 * URL-safe Base64 without padding or line breaks, on android.util.Base64.
 */
object Base64 {
    fun getUrlEncoder() = UrlEncoder

    object UrlEncoder {
        fun encodeToString(src: ByteArray): String = android.util.Base64.encodeToString(
            src, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING
        )
    }
}

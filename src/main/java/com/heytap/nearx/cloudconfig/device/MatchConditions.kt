/*
 * Holds the values a config is matched on. The snake-case getters give the same values under
 * request field names, and brand, model and Android version are read from Build on each access.
 * requestConditions returns a copy that carries the dimension in preview, and toMap turns the
 * values into strings.
 */
package com.heytap.nearx.cloudconfig.device

import android.os.Build

/**
 * The conditions a config is matched on. [toString] names the set (one storage folder each);
 * [requestConditions] gives the values of a check-update request.
 */
data class MatchConditions(
    val processName: String = "",
    val region: String = "",
    val pkgName: String = "",
    val appVersion: Int = 0,
    val buildNo: String = "",
    val stage: String = "",
    val osDesc: String = "",
    val delayAdg: Int = 0,
    val customParams: Map<String, String> = emptyMap()
) {
    val package_name get() = pkgName
    val version_code get() = appVersion
    val build_number get() = buildNo
    val channel_id get() = stage
    val platform_brand: String get() = Build.BRAND ?: ""
    val platform_os_version get() = osDesc
    val platform_android_version: String get() = Build.VERSION.RELEASE ?: ""
    val model: String get() = Build.MODEL ?: ""
    /**
     * The JvmName keeps this getter from clashing with getRegionCode below, since both would
     * compile to getRegionCode().
     */
    @get:JvmName("regionCodeValue")
    val regionCode get() = region
    val adg get() = delayAdg
    val map get() = customParams

    /**
     * The request dimension (from notifyConditionDimenChanged).
     */
    var preview: Int = 0
        private set

    fun getRegionCode() = region

    /**
     * copy() takes only constructor properties, so preview starts at 0 on the copy and is set
     * there; the original's preview is unchanged.
     */
    fun requestConditions(dimen: Int) = copy().also { it.preview = dimen }

    /**
     * The fixed keys are added last, so a custom param with the same name is replaced: a custom
     * "region" gives way to the region value.
     */
    fun toMap(): Map<String, String> = customParams + mapOf(
        "package_name" to pkgName,
        "app_version" to appVersion.toString(),
        "build_number" to buildNo,
        "channel_id" to stage,
        "region" to region,
        "os_version" to osDesc,
        "adg" to delayAdg.toString(),
        "process_name" to processName
    )
}

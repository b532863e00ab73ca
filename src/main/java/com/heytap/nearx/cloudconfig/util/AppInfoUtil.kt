package com.heytap.nearx.cloudconfig.util

import com.heytap.nearx.cloudconfig.device.SystemPropertyReflect

/**
 * 应用信息获取工具类
 */
object AppInfoUtil {
    private const val FBE = "file"
    private const val RO_CRYPTO_TYPE = "ro.crypto.type"

    /**
     * 获取系统 FBE(基于文件加密) 版本标记
     * @return true，ro.crypto.type 为 file
     */
    fun isFBEVersion() = FBE == SystemPropertyReflect.get(RO_CRYPTO_TYPE)
}

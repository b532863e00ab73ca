/*
 * Reads a packaged config from an input stream and parses its binary header. It then either skips
 * the package or verifies its ECDSA signature and writes the body to a temp file. process turns
 * the resulting trace into a SourceDownRet, and execute and enqueue hand the task to a
 * RealExecutor built over this object. configId is filled in during parsing and read back through
 * configId().
 */
package com.heytap.nearx.cloudconfig.datasource.task

import com.heytap.baselib.utils.SecurityUtils
import com.heytap.nearx.cloudconfig.api.Callback
import com.heytap.nearx.cloudconfig.api.ICloudStepTask
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.toBuffer
import com.heytap.nearx.cloudconfig.bean.toSink
import com.heytap.nearx.cloudconfig.bean.toSource
import com.heytap.nearx.cloudconfig.datasource.DirConfig

import java.io.File
import java.io.InputStream

class LocalSourceCloudTask(
    private val dirConfig: DirConfig,
    private val inputStream: InputStream,
    private val publicKey: String = "",
    private val newTrace: (String) -> ConfigTrace
) : ICloudStepTask<InputStream, SourceDownRet> {

    /**
     * Stays empty until a header is parsed, and is set before the handled check, so configId()
     * reports the id even when no copy happens.
     */
    private var configId: String = ""
    override fun configId(): String {
        return configId
    }

    private val logic by lazy {
        object : RealExecutor<InputStream, SourceDownRet>(this) {
        }
    }

    fun execute(): SourceDownRet {
        return logic.execute()
    }

    fun enqueue(callback: Callback<SourceDownRet>) {
        logic.enqueue(callback)
    }

    override fun process(): SourceDownRet {
        val trace = checkAndCopyStream(inputStream)
        // A null trace covers a missing stream, a parse error, an already handled asset, a current
        // local file and a failed signature, and all give a failed result with an empty path.
        return if (trace == null) {
            SourceDownRet(false, "", null)
        } else {
            SourceDownRet(
                true, trace.configPath,
                ConfigData(
                    trace.configId,
                    trace.configType,
                    trace.configVersion
                )
            )
        }
    }

    /**
     * Layout read in order: two skipped shorts, an int header length, a short code length, the
     * code bytes, an int version, a type byte, the signature, then the body.
     */
    private fun checkAndCopyStream(inputStream: InputStream?): ConfigTrace? {
        if (null == inputStream) {
            return null
        }
        var trace: ConfigTrace? = null
        try {
            val fSource = inputStream.toSource().toBuffer()
            fSource.readShort()
            fSource.readShort()
            //header长度
            val headerLen = fSource.readInt()
            val configCodeLen = fSource.readShort()
            val configCode = fSource.readByteArray(configCodeLen.toLong())
            // SourceVersion
            val version = fSource.readInt()
            //ConfigType
            val configType = fSource.readByte()
            //signLength = headerLen - configCodeLen字段(2) - configCodeLen - version(4) - configType(1)
            val signLength = headerLen - NetSourceDownCloudTask.CONFIG_CODE_LEN_BYTES - configCodeLen -
                NetSourceDownCloudTask.CONFIG_CODE_VERSION_BYTES - NetSourceDownCloudTask.CONFIG_TYPE_BYTES
            // With headerLen 40 and configCodeLen 10, the formula above gives 40-2-10-4-1 = 23
            // signature bytes.
            val sign = fSource.readByteArray(signLength.toLong())
            // The body is everything left after the signature.
            val configBody = fSource.readByteArray()
            fSource.close()
            configId = String(configCode, Charsets.UTF_8)
            //判断传入ID和版本是否已经被处理过，已处理则跳过
            if (dirConfig.isAssetsHandled(configId, version)) {
                return null
            }
            //当前本地的版本
            val localVersion = dirConfig.configVersion(configId)
            val configPath = dirConfig.filePath(configId, localVersion, configType.toInt())
            // When the local version is at least the packaged one and its file exists, nothing is
            // copied and the method returns null.
            if (localVersion >= version && File(configPath).exists()) {
                trace = newTrace(configId)
                trace.configType = configType.toInt()
                trace.configVersion = localVersion
                trace.configPath = configPath
                //本地已是最新版本，无需拷贝
                return null
            } else {
                //ECDSA签名验证
                if (SecurityUtils.ECDSA.verify(configBody, sign, publicKey)) {
                    // Writes to a temp_config file named by the new version, not to the path
                    // returned by filePath with a config type.
                    val configFileName = dirConfig.filePath(configId, version, suffix = "temp_config")
                    File(configFileName).toSink().toBuffer().use { configOs ->
                        configOs.write(configBody)
                        configOs.flush()
                    }
                    trace = newTrace(configId)
                    trace.configType = configType.toInt()
                    trace.configVersion = version
                    trace.configPath = configFileName
                    // Once marked, a later stream with the same id and version stops at
                    // isAssetsHandled.
                    trace.dirConfig.markAssetsHandled(trace.configId, version)
                }
            }
        } catch (e: Exception) {
            // A short or malformed stream ends here, and finally still closes the input stream.
            return null
        } finally {
            inputStream.close()
        }
        return trace
    }
}

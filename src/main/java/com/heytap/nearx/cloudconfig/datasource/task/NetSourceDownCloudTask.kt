/*
 * Downloads one config item's file over HTTP, checks its ECDSA signature and keeps only the config
 * body. process runs downloadFile, which saves the raw response to a temp file, then
 * checkAndCopyFile, which parses the header, verifies the body against publicKey and writes the
 * body to a second file. execute and enqueue hand work to a lazily built RealExecutor wrapped
 * around this task. The optional stat receives step markers (0 download, 1 parse, -101 bad
 * signature) and any caught exceptions.
 */
package com.heytap.nearx.cloudconfig.datasource.task

import com.heytap.baselib.utils.SecurityUtils.ECDSA
import com.heytap.nearx.cloudconfig.api.Callback
import com.heytap.nearx.cloudconfig.api.ICloudStepTask
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.toBuffer
import com.heytap.nearx.cloudconfig.bean.toSink
import com.heytap.nearx.cloudconfig.bean.toSource
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import com.heytap.nearx.cloudconfig.stat.TaskStat
import com.heytap.nearx.net.ICloudHttpClient
import com.heytap.nearx.net.IRequest
import okio.BufferedSource
import java.io.File

/**
 * @Description 从服务器下载配置项到本地的任务
 *
 */
class NetSourceDownCloudTask(
    private val dirConfig: DirConfig,
    private val client: ICloudHttpClient,
    private val stat: TaskStat? = null,
    private val configItem: UpdateConfigItem,
    private val publicKey: String = "",
    private val retryTimeOut: Int = 30 * 1000
) : ICloudStepTask<UpdateConfigItem, SourceDownRet> {


    /**
     * Built on first call to execute or enqueue, with this task passed in.
     */
    private val logic by lazy {
        object : RealExecutor<UpdateConfigItem, SourceDownRet>(this) {}
    }


    override fun configId(): String {
        return configItem.config_code.toString()
    }

    fun execute(): SourceDownRet {
        return logic.execute()
    }

    fun enqueue(callback: Callback<SourceDownRet>) {
        logic.enqueue(callback)

    }


    /**
     * The !! on config_code, type and version throws even when the download failed, so these
     * fields must be set.
     */
    override fun process(): SourceDownRet {
        val (isDownSuccess, downloadFilePath) = checkAndCopyFile(downloadFile())

        return SourceDownRet(
            isDownSuccess, downloadFilePath,
            ConfigData(configItem.config_code!!, configItem.type!!, configItem.version!!)
        )
    }

    /**
     * Returns the temp file path, or null when url is null, the response is not successful, or an
     * exception is caught.
     */
    private fun downloadFile(): String? {
        try {
            val normalReadOutTime = 30 * 1000
            configItem.url?.also { url ->
                //下载文件头+文件内容
                stat?.setStep(0)
                // The read timeout is capped at 30000 ms: a retryTimeOut of 60000 gives 30000, and
                // 5000 gives 5000.
                val request = IRequest.Builder().url(url)
                    .setTimeOut(10 * 1000, if (retryTimeOut > normalReadOutTime) normalReadOutTime else retryTimeOut, -1)
                    .build()
                val response = client.sendRequest(request)
                if (response.isSuccess) {
                    val configFileName =
                        dirConfig.filePath(configItem.config_code!!, configItem.version!!, 0, "temp_file")
                    val tempSink = File(configFileName).toSink().toBuffer()
                    // A null body still leaves an empty file whose path is returned.
                    response.body()?.also { body -> tempSink.write(body) }
                    tempSink.flush()
                    tempSink.close()

                    return configFileName
                }
            }
        } catch (e: Exception) {
            stat?.onException(e)
        }
        return null
    }


    // 对下载到本地的配置项文件进行合法性的校验和解析操作
    // 解析本地文件，完成文件头部字段分隔解析+文件内容安全性签名校验
    private fun checkAndCopyFile(filePath: String?): Pair<Boolean, String?> {
        var fSource: BufferedSource? = null
        try {
            if (filePath != null) {
                stat?.setStep(1)
                fSource = File(filePath).toSource().toBuffer()
                fSource.readShort()  // 跳过固定2字节的字段
                fSource.readShort()  // 跳过固定2字节的字段
                // After two skipped shorts, the header holds a 4-byte length, the 2-byte code
                // length, the code bytes, a 4-byte version, a 1-byte type and then the signature.
                val headerLen = fSource.readInt() // 对固定4字节的文件头部长度操作

                val configCodeLen = fSource.readShort()  //对固定2字节的配置项长度操作
                fSource.readByteArray(configCodeLen.toLong()) // 跳过配置项字符

                val version = fSource.readInt() // 对固定4字节的版本号操作

                fSource.readByte()    // 跳过固定1字节的类型值

                // The signature is whatever the header length leaves over. For headerLen 50 and
                // configCodeLen 8, that is 50 - 8 - 2 - 4 - 1 = 35 signature bytes.
                val signLen = headerLen - configCodeLen - CONFIG_CODE_LEN_BYTES - CONFIG_CODE_VERSION_BYTES - CONFIG_TYPE_BYTES

                val sign = fSource.readByteArray(signLen.toLong()) //读取对应长度字节的签名内容
                val configBody = fSource.readByteArray() //最后全部读取，表示将文件中除去文件头部分内容的所有配置项内容都读取。
                fSource.close()
                // The signature covers only the body bytes, not the header fields.
                val validHeader = ECDSA.verify(configBody, sign, publicKey)
                if (!validHeader) { //校验失败
                    stat?.setStep(-101)
                    stat?.onException(IllegalArgumentException("配置项文件头部签名校验失败....请检查下载配置项文件是否正常"))
                    return Pair(false, null)
                }
                // The file is named with the version read from the header, not configItem.version.
                val configFileName =
                    dirConfig.filePath(configId(), version, 0, "temp_config")
                val file = File(configFileName)
                val output = file.toSink().toBuffer()
                output.write(configBody)
                output.flush()
                output.close()
                // The raw download is deleted only on success and stays on disk after any failure.
                File(filePath).delete()
                return Pair(true, configFileName)  //返回除去配置文件头部后的配置内容文件路径
            }
        } catch (e: Exception) {
            stat?.onException(e)
        } finally {
            // Also closes the source when an exception skips the close inside the try.
            fSource?.close()
        }
        return Pair(false, null)
    }

    /**
     * These byte widths match the header reads above and feed the signature-length formula.
     */
    companion object {
        const val CONFIG_TYPE_BYTES = 1
        const val CONFIG_CODE_LEN_BYTES = 2
        const val CONFIG_CODE_VERSION_BYTES = 4
    }
}

/*
 * Turns a downloaded plugin package into a checked TapManifest. process gunzips the downloaded
 * temp file into a temporary config file and unzips that into the version's plugin directory. It
 * then reads the TapManifest entry and checks every other file's MD5 against the MD5s the manifest
 * declares. A non-empty plugin list completes configuration; otherwise the result is deleted.
 * execute and enqueue run process through a RealExecutor, and an AtomicBoolean shared by
 * decompress and onConfigure stops a second call from decompressing again.
 */
package com.heytap.nearx.cloudconfig.datasource.task

import com.heytap.nearx.cloudconfig.api.Callback
import com.heytap.nearx.cloudconfig.api.ICloudStepTask
import com.heytap.nearx.cloudconfig.api.IFilePath
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.bean.toBuffer
import com.heytap.nearx.cloudconfig.bean.toGzip
import com.heytap.nearx.cloudconfig.bean.toSink
import com.heytap.nearx.cloudconfig.bean.toSource
import com.heytap.nearx.cloudconfig.stat.TaskStat
import com.heytap.nearx.cloudconfig.util.md5
import com.heytap.nearx.cloudconfig.util.unzip

import java.io.File
import java.sql.SQLException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 插件文件处理 任务
 *
 * @param dirConfig  配置文件的文件路径
 * @param stat 统计数据
 */
internal class PluginFileHandlerCloudTask(private val dirConfig: IFilePath,
                                          private val data: SourceDownRet,
                                          private val stat: TaskStat? = null) :
        ICloudStepTask<SourceDownRet, TapManifest> {

    /**
     * Set by the first decompress of valid data and cleared only in onConfigure; while set, a
     * later decompress that finds the temp config file returns early.
     */
    private val isInitializing: AtomicBoolean = AtomicBoolean(false)

    /**
     * Lazy, so updateConfig is first read at configId or process; a null value throws there.
     */
    private val configItem: ConfigData by lazy { data.updateConfig!! }

    /**
     * Temporary gunzip target, stored as type 2 under the config id plus the "plugin_temp" suffix.
     */
    private fun configName() = dirConfig.filePath(configItem.configId + "_" + "plugin_temp", configItem.configVersion, 2)

    /**
     * Type 3 directory that receives the unzipped plugin files and TapManifest.
     */
    private fun zipFileName() = dirConfig.filePath(configItem.configId, configItem.configVersion, 3)

    /**
     * The executor is built with this task and calls back into process.
     */
    private val logic by lazy {
        object : RealExecutor<SourceDownRet, TapManifest>(this) {}
    }


    override fun configId() = configItem.configId

    override fun process(): TapManifest {
        // 解压到 临时配置文件
        val file = decompress(data)
        // 清单中有插件时完成配置; a refused package is not kept as a local copy
        return convertTapManifest(file).also {
            // convertTapManifest returns an empty TapManifest for any failed check, so a null or
            // empty plugin list means the unpacked output is removed.
            if (it.pluginList?.isNotEmpty() == true) {
                onConfigure(file)
            } else file.deleteRecursively()
        }
    }

    fun execute(): TapManifest {
        return logic.execute()
    }

    fun enqueue(callback: Callback<TapManifest>) {
        logic.enqueue(callback)
    }


    /**
     * 解压
     */
    private fun decompress(inData: SourceDownRet): File {
        val configFile = File(configName())
        val zipFile = File(zipFileName())
        // mkdirs also creates missing parent directories.
        if (!zipFile.exists()) {
            zipFile.mkdirs()
        }
        // With invalid data nothing is extracted and the bare directory is returned, which yields
        // an empty manifest.
        if (inData.isDataValid) {
            stat?.setStep(2)
            //确保线程安全
            if (!isInitializing.compareAndSet(false, true) && configFile.exists()) {
                // Discards the downloaded temp file and returns the temp config file rather than
                // the directory; being no directory, it yields an empty manifest.
                File(inData.tempConfigFile!!).let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
                return configFile
            }
            try {
                // Streams the gunzipped download into configFile; use closes both sink and source.
                configFile.toSink().toBuffer().use { targetSink ->
                    File(inData.tempConfigFile!!).toSource().toGzip().use { tmpSource ->
                        targetSink.writeAll(tmpSource)
                        targetSink.flush()
                    }
                }
                File(inData.tempConfigFile!!).delete()
                // The temp config file is removed only when unzip reports success.
                if (configFile.unzip(zipFile, stat)) {
                    configFile.delete()
                }
            } catch (e: Exception) {
                // Errors are only reported; the directory is still returned with whatever was
                // extracted.
                stat?.onException(e)
            }
        }
        return zipFile
    }

    /**
     * 配置完成 执行文件操作
     */
    private fun onConfigure(configFile: File) {
        if (configFile.exists()) {
            stat?.setStep(3)
            try {
                configFile.setWritable(true)
                // Clearing the flag lets the next decompress run fully.
                isInitializing.set(false)

                if (configFile.canRead()) {
                    // Step 4 records the directory path.
                    stat?.setStep(4, configFile.absolutePath)
                }
            } catch (e: SQLException) {
                stat?.onException(e)
            }
        }
    }

    /**
     * 转换TapManifest
     */
    private fun convertTapManifest(file: File): TapManifest {
        val pluginFileMD5s: MutableList<String> = CopyOnWriteArrayList<String>()

        if (file.exists() && file.isDirectory) {
            //1. 从插件文件中读取 TapManifest 数据
            val manifestFile: File? = file.listFiles { pathname ->
                pathname.name == "TapManifest"
            }?.firstOrNull()
            // A missing, unreadable or empty manifest decodes to an empty TapManifest, which is
            // then rejected.
            val tapManifest = manifestFile?.let {
                if (it.canRead()) {
                    it.readBytes().let { bytes ->
                        if (bytes.isNotEmpty()) TapManifest.ADAPTER.decode(bytes) else null
                    }
                } else null
            } ?: TapManifest()

            tapManifest.pluginList?.let { plugins ->
                //2.比较插件文件md5 是否和TapManifest 中 PluginInfo 的md5保持一致

                if (plugins.isNotEmpty()) {
                    for (pluginInfo in plugins) {
                        // A single plugin without an MD5 rejects the whole package.
                        if (!pluginInfo.md5.isNullOrEmpty()) {
                            pluginFileMD5s.add(pluginInfo.md5!!)
                        } else {
                            stat?.onException(RuntimeException("TapManifest中" + pluginInfo.pluginName + "插件文件MD5值为空...请检查TapManifest文件!"))
                            return TapManifest()
                        }

                    }


                    //3. 校验MD5 信息
                    file.listFiles()?.let { files ->
                        files.filter {
                            // Each non-manifest file must match some declared MD5. Example:
                            // declared [a, b] and files hashing to a and c; the file hashing to c
                            // fails, giving step -6 and an empty manifest. Declared plugins with
                            // no file are not checked.
                            it.name != "TapManifest"
                        }.forEach { pluginFile ->
                            val md5 = pluginFile.md5()
                            if (!pluginFileMD5s.contains(md5)) {
                                stat?.setStep(-6)
                                stat?.onException(RuntimeException("${pluginFile.name}文件MD5值校验失败，${pluginFile.name} MD5：$md5 PluginInfo MD5：$pluginFileMD5s ...请检查插件文件！"))
                                return TapManifest()
                            }
                        }
                    }
                } else {
                    return TapManifest()
                }
                // Reached only when every file matched.
                return tapManifest
            }
            return TapManifest()
        }
        return TapManifest()
    }

}

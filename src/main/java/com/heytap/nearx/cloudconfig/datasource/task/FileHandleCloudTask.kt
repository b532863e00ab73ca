/*
 * Unpacks a downloaded gzip payload into a plain config file whose path comes from the config id
 * and version. process() runs decompress() and then onConfigure(), and returns the file's absolute
 * path. No success flag is returned, so callers must check the file itself. execute() and
 * enqueue() delegate to a lazily built RealExecutor around this task. isInitializing works as in
 * the database task: it is set while unpacking and cleared in onConfigure().
 */
package com.heytap.nearx.cloudconfig.datasource.task

import com.heytap.nearx.cloudconfig.api.Callback
import com.heytap.nearx.cloudconfig.api.ICloudStepTask
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.toBuffer
import com.heytap.nearx.cloudconfig.bean.toGzip
import com.heytap.nearx.cloudconfig.bean.toSink
import com.heytap.nearx.cloudconfig.bean.toSource
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import com.heytap.nearx.cloudconfig.stat.TaskStat

import java.io.File
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicBoolean

internal class FileHandleCloudTask(
    private val dirConfig: DirConfig, private val data: SourceDownRet,
    private val stat: TaskStat? = null
) : ICloudStepTask<SourceDownRet, String> {

    private val isInitializing = AtomicBoolean(false)
    private val configItem: ConfigData by lazy {
        data.updateConfig!!
    }

    private val logic by lazy {
        object : RealExecutor<SourceDownRet, String>(this) {

        }
    }

    /**
     * The type argument is fixed at 2, unlike the database task, which passes the config's own
     * type.
     */
    private fun configName() =
        dirConfig.filePath(configItem.configId, configItem.configVersion, 2)

    override fun configId(): String {
        return configItem.configId
    }

    fun execute(): String {
        return logic.execute()
    }

    fun enqueue(callback: Callback<String>) {
        logic.enqueue(callback)
    }

    override fun process(): String {
        val configFile = decompress(data)
        // The result of onConfigure() reaches only stat; the path is returned whether or not the
        // file is usable.
        onConfigure(configFile)
        return configFile.absolutePath
    }

    private fun decompress(inData: SourceDownRet): File {
        val configFile = File(configName())
        if (inData.isDataValid) {
            stat?.setStep(2)
            val getInitToken = isInitializing.compareAndSet(false, true)
            // A run that loses the flag while the file exists drops its temp download and keeps
            // the current file.
            if (!getInitToken && configFile.exists()) {
                File(inData.tempConfigFile).takeIf { it.exists() }?.delete()
                return configFile
            }
            try {
                configFile.toSink().toBuffer().use { targetSink ->
                    val tmpFile = File(inData.tempConfigFile!!)
                    tmpFile.toSource().toGzip().use { tmpSource ->
                        targetSink.writeAll(tmpSource)
                        targetSink.flush()
                    }
                }
                // On failure the exception goes to stat and the same path is still returned,
                // though the file may be partial or missing.
                File(inData.tempConfigFile).delete()
            } catch (e: Exception) {
                stat?.onException(e)
            }
        }
        return configFile
    }

    private fun onConfigure(configFile: File) {
        if (configFile.exists()) {
            stat?.setStep(3)
            try {
                configFile.setWritable(true)
                // The flag is cleared only when the file exists; if decompression left no file, it
                // stays set.
                isInitializing.set(false)
                // Step 4 is recorded only for a readable file; otherwise stat stops at step 3.
                if (configFile.canRead()) {
                    stat?.setStep(4, configName())
                }
            } catch (e: SQLException) {
                stat?.onException(e)
            }
        }
    }
}

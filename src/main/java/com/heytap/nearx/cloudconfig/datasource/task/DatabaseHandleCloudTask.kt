/*
 * Unpacks a downloaded gzip payload into a SQLite database file and checks that the file opens
 * read-only. process() runs decompress() and then onConfigure(), and returns a pair of the success
 * flag and the database path. execute() and enqueue() hand the task to a lazily built RealExecutor
 * wrapped around this task. The isInitializing flag is shared by both steps: decompress() sets it
 * and onConfigure() clears it once the database opens. stat records steps 2 to 4 and any
 * exception.
 */
package com.heytap.nearx.cloudconfig.datasource.task

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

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
import java.util.concurrent.atomic.AtomicBoolean

internal class DatabaseHandleCloudTask(
    private val dirConfig: DirConfig,
    private val data: SourceDownRet,
    private val stat: TaskStat? = null
) : ICloudStepTask<SourceDownRet, Pair<Boolean, String>> {

    private val isInitializing = AtomicBoolean(false)
    /**
     * updateConfig must be non-null by first use, or the !! throws on the first configId() or
     * databasePath() call.
     */
    private val configItem: ConfigData by lazy {
        data.updateConfig!!
    }

    private val logic by lazy {
        object : RealExecutor<SourceDownRet, Pair<Boolean, String>>(this) {

        }
    }

    /**
     * The path depends on the config id, version and type, so each version gets its own file.
     */
    private fun databasePath() =
        dirConfig.filePath(configItem.configId, configItem.configVersion, configItem.configType)

    override fun configId(): String {
        return configItem.configId
    }

    fun execute(): Pair<Boolean, String> {
        return logic.execute()
    }

    fun enqueue(callback: Callback<Pair<Boolean, String>>) {
        logic.enqueue(callback)
    }

    override fun process(): Pair<Boolean, String> {
        val databaseFile = decompress(data)
        val success = if (databaseFile != null) {
            onConfigure(databaseFile)
        } else false
        // The path is returned even when success is false, so callers must check the flag before
        // using the file.
        return Pair(success, databasePath())
    }


    private fun decompress(inData: SourceDownRet): File? {
        if (inData.isDataValid) {
            stat?.setStep(2)
            // Only the first caller flips false to true; later callers see false here until
            // onConfigure() resets the flag.
            val getInitToken = isInitializing.compareAndSet(false, true)
            val databaseFile = File(databasePath())
            // If another run holds the flag and the file already exists, the existing file is
            // reused and the new temp download is discarded.
            if (!getInitToken && databaseFile.exists()) {
                File(inData.tempConfigFile).takeIf { it.exists() }?.delete()
                return databaseFile
            }

            databaseFile.parentFile?.takeIf { !it.exists() }?.apply {
                mkdirs()
            }

            try {
                // The temp file is read through a gzip source and copied in full into a buffered
                // sink on the target; use closes both streams even on failure.
                databaseFile.toSink().toBuffer().use { targetSink ->
                    val tmpFile = File(inData.tempConfigFile!!)
                    tmpFile.toSource().toGzip().use { tmpSource ->
                        targetSink.writeAll(tmpSource)
                        targetSink.flush()
                    }
                }
                // The temp file is deleted only after a complete copy; if the copy throws, it
                // stays on disk.
                File(inData.tempConfigFile).delete()
                return databaseFile

            } catch (e: Exception) {
                // Any failure is reported to stat, and null makes process() return false.
                stat?.onException(e)
            }
        }
        return null
    }

    private fun onConfigure(databaseFile: File): Boolean {
        if (databaseFile.exists()) {
            stat?.setStep(3)
            try {
                databaseFile.setWritable(true)
                val database = SQLiteDatabase.openDatabase(
                    databaseFile.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                )
                // The flag is cleared only after openDatabase succeeds; if it throws, the flag
                // stays set and later calls with an existing file take the reuse path.
                isInitializing.set(false)

                if (database.isOpen) {
                    database.close()
                    stat?.setStep(4, databasePath())
                    return true
                }
            } catch (e: SQLException) {
                stat?.onException(e)
            }
        }
        return false
    }
}

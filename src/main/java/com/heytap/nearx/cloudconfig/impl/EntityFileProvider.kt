package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import java.io.File

/**
 * Serves a file config: its one file, and a listener told when it changes.
 */
class EntityFileProvider(private val configTrace: ConfigTrace) : EntityProvider<File> {
    private var configFile: File = File(configTrace.configPath)
    private var fileListener: ((String, File) -> Unit)? = null

    override fun hasInit(): Boolean = configFile.exists()

    override fun onConfigChanged(configId: String, version: Int, path: String) {
        val file = File(path)
        if (configTrace.configId == configId && file.exists()) {
            configFile = file
            fileListener?.invoke(configId, configFile)
        }
    }

    /**
     * A new listener gets the current file at once when it exists.
     */
    fun observeFileChanged(fileListener: (String, File) -> Unit) {
        this.fileListener = fileListener
        if (configFile.exists()) fileListener(configTrace.configId, configFile)
    }

    override fun queryEntities(queryParams: EntityQueryParams): List<File> =
        if (configFile.exists()) listOf(configFile) else emptyList()
}

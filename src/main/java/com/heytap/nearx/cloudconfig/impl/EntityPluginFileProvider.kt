/*
 * Serves plugin manifests for one config from the directory named by the config trace's path.
 * queryEntities first turns a failed download step into a failed manifest. Otherwise it decodes
 * the TapManifest file in that directory and fills each plugin's localPath from the sibling files
 * whose names contain the plugin name. onConfigChanged re-reads the trace's path and, when the
 * path exists, swaps the cached directory and pushes it to the single listener that
 * observeFileChanged registers.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.bean.isExist
import com.heytap.nearx.cloudconfig.bean.isFailed
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EntityPluginFileProvider(private val configTrace: ConfigTrace) : EntityProvider<TapManifest> {
    /**
     * Reassigned by onConfigChanged, so it may differ from the path read at construction.
     */
    private var configFile: File = File(configTrace.configPath)
    private val configId = configTrace.configId
    /**
     * Only one listener is held; registering a different one replaces it.
     */
    private var fileListener: ((String, File) -> Unit)? = null

    override fun hasInit(): Boolean {
        return configFile.exists()
    }

    /**
     * The version and path arguments are unused; the location always comes from configTrace, and a
     * change for another configId or a missing file is ignored.
     */
    override fun onConfigChanged(configId: String, version: Int, path: String) {
        val file = File(configTrace.configPath)
        if (configTrace.configId == configId && file.exists()) {
            configFile = file
            notifyFileChanged()
        }
    }

    private fun notifyFileChanged() {
        fileListener?.invoke(configId, configFile)
    }

    fun observeFileChanged(fileListener: ((String, File) -> Unit)) {
        // Registering the same lambda again does nothing, so it is not notified twice; a new
        // lambda is told about the current file at once when the trace is already in an exist or
        // failed state.
        if (this.fileListener != fileListener) {
            this.fileListener = fileListener
            if (configTrace.state.isExist || configTrace.state.isFailed) {
                notifyFileChanged()
            }
        }
    }

    override fun queryEntities(queryParams: EntityQueryParams): List<TapManifest> {
        val pluginFileDataLists = CopyOnWriteArrayList<TapManifest>()
        val pluginItemFileMap = ConcurrentHashMap<String, String>()
        val pluginInfoList = CopyOnWriteArrayList<PluginInfo>()
        // Any entry added here is returned as is, without reading the disk.
        downloadExceptionHandle(pluginFileDataLists)

        if (pluginFileDataLists.isNotEmpty()) {
            return pluginFileDataLists
        }

        if (configFile.exists() && configFile.isDirectory) {
            configFile.listFiles()?.forEach { file ->
                if (file.name == "TapManifest") {
                    val fileBuf: ByteArray = file.readBytes()
                    if (file.canRead()) {
                        if (fileBuf.isNotEmpty()) {
                            val pluginBuffData = TapManifest.ADAPTER.decode(fileBuf)
                            pluginFileDataLists.add(pluginBuffData)
                        }
                    }
                } else {
                    // Every non-manifest entry is indexed by name so it can be matched against
                    // plugin names below.
                    pluginItemFileMap[file.name] = file.absolutePath
                }
            }
            // A directory without a manifest (an incomplete download) yields the default manifest.
            if (pluginFileDataLists.isEmpty()) return listOf(TapManifest())

            // A directory holds at most one file named TapManifest, so index 0 is the only
            // manifest; each pluginName must be non-null or the !! throws.
            for (pluginInfo in pluginFileDataLists[0].pluginList) {
                //get match local path
                val matchLocalFileName =
                    pluginItemFileMap.filterKeys { key -> key.contains(pluginInfo.pluginName!!) }
                // The closest name wins (an exact one first); a plugin without a file gets no path.
                val pluginLocalPath = matchLocalFileName.entries.minWithOrNull(compareBy({ it.key.length }, { it.key }))?.value
                // Example: for plugin "map" with files "map" and "map_v2", both names match and
                // the shorter "map" wins; each PluginInfo is rebuilt with copy to carry the path.
                pluginInfoList.add(
                    pluginInfo.copy(
                        localPath = pluginLocalPath
                    )
                )
            }
            // The decoded manifest is replaced by one with the resolved plugins, marked successful
            // with failCode 0 whatever the file held.
            pluginFileDataLists[0] = pluginFileDataLists[0].copy(
                pluginList = pluginInfoList,
                isSuccess = true,
                failCode = 0
            )

        } else {
            return listOf(TapManifest())
        }

        return pluginFileDataLists
    }

    private fun downloadExceptionHandle(pluginFileDataLists: MutableList<TapManifest>) {
        // Only steps -8, -3, -2 and -1 add a failed manifest with an empty plugin list; any other
        // step adds nothing and the local read goes ahead.
        when (configTrace.currStep) {
            -8 -> {
                pluginFileDataLists.add(
                    TapManifest(
                        artifactId = configId,
                        artifactVersion = configTrace.configVersion,
                        pluginList = emptyList(),
                        extInfo = null,
                        isSuccess = false,
                        failCode = 1
                    )
                )
            }
            -3 -> {
                pluginFileDataLists.add(
                    TapManifest(
                        artifactId = configId,
                        artifactVersion = -2,
                        pluginList = emptyList(),
                        extInfo = null,
                        isSuccess = false,
                        failCode = 1
                    )
                )
            }
            -2 -> {
                pluginFileDataLists.add(
                    TapManifest(
                        artifactId = configId,
                        artifactVersion = -3,
                        pluginList = emptyList(),
                        extInfo = null,
                        isSuccess = false,
                        failCode = 2
                    )
                )
            }
            -1 -> {
                pluginFileDataLists.add(
                    TapManifest(
                        artifactId = configId,
                        artifactVersion = configTrace.configVersion,
                        pluginList = emptyList(),
                        extInfo = null,
                        isSuccess = false,
                        failCode = 1
                    )
                )
            }
        }
    }

}

/*
 * Caches the latest file per config id and republishes it to per-id observables. watch hooks into
 * file-backed providers, so each file change updates fileMap and pushes the new File to the
 * matching observable. observeFile creates that observable lazily and requests a provider. file
 * reads the cache and triggers a preload on a miss.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.FileService
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.OnSubscribe
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileServiceImpl(
        private val cloudConfig: CloudConfigCtrl,
        private val logger: Logger
) : FileService {

    private val fileMap = ConcurrentHashMap<String, File>()
    private val configObservableMap = ConcurrentHashMap<String, Observable<File>>()

    internal fun watch(provider: EntityProvider<*>) {
        if (provider is EntityFileProvider) {
            provider.observeFileChanged { configId, file ->
                if (fileMap[configId] != file) {
                    fileMap[configId] = file
                    configObservableMap.filter { it.key == configId }
                            .forEach { it.value.invoke(file) }
                    print("on File configChanged: " +
                            "$configId -> $file " +
                            "..")
                }
            }
        }

        // Checked with a separate if rather than else, and uses the same callback as the branch
        // above.
        if (provider is EntityPluginFileProvider) {
            provider.observeFileChanged { configId, file ->
                if (fileMap[configId] != file) {
                    fileMap[configId] = file
                    configObservableMap.filter { it.key == configId }
                            .forEach { it.value.invoke(file) }
                    print("on File configChanged: " +
                            "$configId -> $file " +
                            "..")
                }
            }
        }


    }

    override fun observeFile(configId: String): Observable<File> {
        // One observable is kept per configId; the provider request runs only when no observable
        // is stored yet.
        return configObservableMap.getOrPut(configId) {
            cloudConfig.newEntityProvider(configId, 2)
            Observable.create<File>(
                    object : OnSubscribe<File> {
                        override fun call(subscriber: (File) -> Unit) {
                            // A new subscriber gets the cached file at once if there is one;
                            // otherwise nothing is emitted until watch delivers a file.
                            file(configId)?.let { subscriber(it) }
                        }
                    },
                    { configObservableMap.remove(configId) }
            )
        }
    }

    override fun file(configId: String): File? {
        val file = fileMap[configId]
        // A miss returns null after asking the controller to preload the config.
        if (file == null) {
            //预加载配置
            cloudConfig.preloadIfConfigUnExists(configId)
            print("config【$configId】 is uncached, check file online .. ")
            return null
        }
        return file
    }

    override fun listFiles(): List<File> {
        return fileMap.values.toList()
    }


    private fun print(o: Any, tag: String = "FileService") {
        logger.d(tag, o.toString())
    }
}

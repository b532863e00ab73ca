/*
 * Keeps one ConfigTrace per config id, updates it as each lifecycle callback arrives, then
 * forwards the same callback to every registered listener. A trace is created lazily, either by
 * trace() or by whichever callback first mentions its id, and stored with putIfAbsent so a
 * concurrent creator never replaces an existing entry. Ids announced through onConfigBuild go into
 * buildConfigList, and later callbacks read that list to set each trace's preload flag, so a build
 * announced after hardcode or cache loading leaves only existing traces flagged. Versions are
 * written to dirConfig, and results and failures are reported to the DataSourceManager.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.IConfigStateListener
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.datasource.DataSourceManager
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The DataSourceManager receives callOnConfigChecked, onResult and onFailure after the listeners
 * have been notified, while dirConfig supplies file paths and stores versions.
 */
internal class CloudConfigStateListener(private val callback: DataSourceManager,
                               private val dirConfig: DirConfig,
                               private val logger: Logger)
    : IConfigStateListener {

    /**
     * Copy-on-write, so callbacks can iterate while listeners are being added.
     */
    private val stateListeners = CopyOnWriteArrayList<IConfigStateListener>()

    /**
     * A stored trace is never replaced, so observers registered through [trace] keep receiving its
     * changes.
     */
    private val configMap = ConcurrentHashMap<String, ConfigTrace>()

    /**
     * Ids in the order first announced by onConfigBuild, with each id appended once because the
     * check and the append share one synchronized block.
     */
    private val buildConfigList = CopyOnWriteArrayList<String>()

    /**
     * Under contention the factory can run twice and log a trace that is then discarded, but every
     * caller gets the one stored instance.
     */
    fun trace(configId: String): ConfigTrace {
        return configMap.getOrPut(configId) {
            ConfigTrace(dirConfig, configId).apply {
                out("new Trace[$configId] is created.")
            }
        }
    }


    /**
     * Equality decides whether a listener is already registered.
     */
    override fun addConfigStateListener(stateListener: IConfigStateListener) {
        if (!stateListeners.contains(stateListener)) {
            stateListeners.add(stateListener)
        }
    }

    /**
     * Build ids come first, then traced ids missing from them: build [a, b] with traces {b, c}
     * gives [a, b, c]. With no traces it returns the live build list itself, not a copy.
     */
    fun checkingList(): List<String> {
      return  if (configMap.isNotEmpty()) {
            buildConfigList.plus(configMap.keys.filterNot { buildConfigList.contains(it) })
        } else {
            buildConfigList
        }
    }
    override fun onConfigBuild(configIdList: List<String>) {
        out("onConfigBuild and preload.. $configIdList")
        if (configIdList.isNotEmpty()) {
            synchronized(buildConfigList) {
                // Only ids not yet announced are flagged and appended, so repeating a build adds
                // nothing.
                val buildList = configIdList.filterNot { buildConfigList.contains(it) }
                buildList.forEach {
                    // Ids without a trace are skipped here; a trace created later takes its
                    // preload flag from buildConfigList.
                    configMap[it]?.preload = true
                }

                buildConfigList.addAll(buildList)
            }

            // Listeners get the full incoming list, including ids that were already announced.
            stateListeners.toList().forEach { it.onConfigBuild(configIdList) }
        }
    }


    override fun onHardCodeLoaded(configList: List<ConfigData>) {
        out("on hardcoded Configs copied and preload.. $configList")
        // An existing trace is updated in place and marked hardcode; otherwise a new one is built
        // with the same values.
        configList.forEach { config ->
            configMap[config.configId]
                    ?.apply {
                        configType = config.configType
                        configVersion = config.configVersion
                        hardcode = true
                        preload = buildConfigList.contains(config.configId)
                    }
                    ?: run { // 不存在着新建
                        // If another thread stored a trace first, this one is dropped and the
                        // stored trace keeps its previous fields.
                        ConfigTrace(dirConfig, config.configId, config.configType, config.configVersion, true, buildConfigList.contains(config.configId)).apply {
                            configMap.putIfAbsent(config.configId, this)
                        }
                        out("new Trace[${config.configId}] is create when onHardCodeLoaded....")
                    }
        }
        stateListeners.toList().forEach { it.onHardCodeLoaded(configList) }

    }

    override fun onCacheConfigLoaded(configList: List<ConfigData>) {
        out("onConfig cached .. $configList")
        configList.forEach {
            // The version is recorded in dirConfig for every cached entry, before its trace is
            // touched.
            dirConfig.updateConfigVersion(it.configId, it.configVersion)
            configMap[it.configId]
                    ?.apply {
                        configType = it.configType
                        configVersion = it.configVersion
                        preload = buildConfigList.contains(it.configId)
                    }
                    ?: run {
                        ConfigTrace(dirConfig, it.configId, it.configType, it.configVersion, preload = buildConfigList.contains(it.configId)).apply {
                            configMap.putIfAbsent(it.configId, this)
                        }
                        out("new Trace[${it.configId}] is create when onCacheConfigLoaded....")
                    }

            // Reading the map again makes the state change land on whichever trace was actually
            // stored; the path is derived from id, version and type.
            configMap[it.configId]?.apply {
                configPath = dirConfig.filePath(it.configId, it.configVersion, it.configType)
                // local config is valid
                changeState(1)
            }
        }
        stateListeners.toList().forEach { it.onCacheConfigLoaded(configList) }
    }

    override fun onConfigVersionChecking(configId: String) {
        configMap[configId] ?: run {
            ConfigTrace(dirConfig, configId, preload = buildConfigList.contains(configId)).apply {
                configMap.putIfAbsent(configId, this)
            }
            out("new Trace[$configId] is create when onConfigVersionChecking....")
        }

        configMap[configId]?.also {
            // version checking
            it.changeState(10)
        }

        stateListeners.toList().forEach { it.onConfigVersionChecking(configId) }
    }


    override fun onConfigNewVersion(configType: Int, configId: String, version: Int) {
        configMap[configId] ?: run {
            // Unlike the hardcode, cache and version-checking callbacks, traces created here and
            // in the later download callbacks do not get a preload flag.
            ConfigTrace(dirConfig, configId).apply {
                configMap.putIfAbsent(configId, this)
            }
            out("new Trace[$configId] is create when onConfigNewVersion....")
        }

        configMap[configId]?.also {
            it.configType = configType
            // download begins
            it.changeState(20)
        }

        stateListeners.toList().forEach { it.onConfigNewVersion(configType, configId, version) }
        callback.callOnConfigChecked(configId, configType, version)
    }

    override fun onConfigLoading(configType: Int, configId: String, step: Int) {
        configMap[configId] ?: run {
            ConfigTrace(dirConfig, configId).apply {
                configMap.putIfAbsent(configId, this)
            }
            out("new Trace[$configId] is create when onConfigLoading....")
        }

        configMap[configId]?.also {
            it.currStep = step
            // downloading
            it.changeState(40)
        }


        stateListeners.toList().forEach { it.onConfigLoading(configType, configId, step) }
    }

    override fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) {
        out("onConfigUpdated .. [$configId, $configType, $version] -> $path")
        // An empty path skips the dirConfig update, yet the trace still records this version and
        // path.
        if (path.isNotEmpty()) {
            dirConfig.updateConfigVersion(configId, version)
        }
        configMap[configId] ?: run {
            ConfigTrace(dirConfig, configId).apply {
                configMap.putIfAbsent(configId, this)
            }
            out("new Trace[$configId] is create when onConfigUpdated....")
        }


        // Only the version decides success or failure: version 0 with a non-empty path still ends
        // in state -8.
        configMap[configId]?.also {
            it.configType = configType
            it.configPath = path
            it.configVersion = version
            // completed for a valid version, otherwise failed
            it.changeState(if (version > 0) 101 else -8)
        }



        stateListeners.toList().forEach { it.onConfigUpdated(configType, configId, version, path) }
        // onResult gets a ConfigData built from the arguments, even when the version is not
        // positive.
        callback.onResult(ConfigData(configId, configType, version))
    }

    override fun onConfigLoadFailed(configType: Int, configId: String, currentStep: Int, e: Throwable?) {
        w("onConfig loading failed.. [$configId, $configType] -> $currentStep" + "(message:$e)")
        // Unlike the other callbacks, a failure for an unknown id creates no trace, though
        // listeners and the callback are still notified.
        configMap[configId]?.also {
            it.currStep = currentStep
            // loading failed
            it.changeState(200)
        }
        stateListeners.toList().forEach { it.onConfigLoadFailed(configType, configId, currentStep, e) }


        // A null cause is replaced by an IllegalStateException naming the step, so onFailure
        // always receives a Throwable.
        callback.onFailure(e
                ?: IllegalStateException("download failed, current step is $currentStep"))
    }

    /**
     * Network changes are only passed on; no trace is touched.
     */
    override fun onNetStateChanged(networkType: String) {
        stateListeners.toList().forEach { it.onNetStateChanged(networkType) }
    }


    /**
     * Debug and warning messages share the ConfigState tag.
     */
    private fun out(message: String) {
        logger.d("ConfigState", message)
    }

    private fun w(message: String) {
        logger.w("ConfigState", message)
    }
}

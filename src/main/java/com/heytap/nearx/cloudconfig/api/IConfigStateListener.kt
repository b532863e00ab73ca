package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.ConfigData

/**
 * Config state events; every method has an empty body, so an app overrides only what it needs.
 */
interface IConfigStateListener {
    fun addConfigStateListener(stateListener: IConfigStateListener) {}

    fun onConfigBuild(configIdList: List<String>) {}

    fun onHardCodeLoaded(configList: List<ConfigData>) {}

    fun onCacheConfigLoaded(configList: List<ConfigData>) {}

    fun onConfigVersionChecking(configId: String) {}

    fun onConfigNewVersion(configType: Int, configId: String, version: Int) {}

    fun onConfigLoading(configType: Int, configId: String, step: Int) {}

    fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) {}

    fun onConfigLoadFailed(configType: Int, configId: String, currentStep: Int, e: Throwable?) {}

    fun onNetStateChanged(networkType: String) {}
}

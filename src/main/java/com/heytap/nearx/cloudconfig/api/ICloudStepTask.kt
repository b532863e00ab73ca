package com.heytap.nearx.cloudconfig.api

/**
 * One step of loading a config: turns its input into [Out] for the config named by [configId].
 */
interface ICloudStepTask<In, Out> {
    fun configId(): String

    fun process(): Out
}

package com.heytap.nearx.cloudconfig.api

import android.content.Context

/**
 * What the data source reports back to the controller.
 */
interface ICloudConfigCtrl {
    fun onConfigItemChecked(configType: Int, configId: String, configVersion: Int)

    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun onUnexpectedException(msg: String, throwable: Throwable)
}

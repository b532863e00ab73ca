package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.stat.TaskStat

/**
 * What the update logic needs from the data source: download statistics and error reports.
 */
interface ILogic {
    fun newStat(configItem: UpdateConfigItem): TaskStat

    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun onUnexpectedException(msg: String, throwable: Throwable)
}
